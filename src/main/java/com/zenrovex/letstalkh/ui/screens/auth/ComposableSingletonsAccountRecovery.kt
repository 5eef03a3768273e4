/*
 * Keeps fixed Compose lambdas that draw plain English text labels, created once as top-level
 * values so every caller shares the same instance.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these two serve as button content; the third has no receiver, so it
 * fits plain composable slots.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit =     @androidx.compose.runtime.Composable { Text("Close") }
internal val copyKeyButtonLabel: @Composable RowScope.() -> Unit =     @androidx.compose.runtime.Composable { Text("Copy key") }
internal val appPasswordLabel: @Composable () -> Unit =     @androidx.compose.runtime.Composable { Text("App password") }
