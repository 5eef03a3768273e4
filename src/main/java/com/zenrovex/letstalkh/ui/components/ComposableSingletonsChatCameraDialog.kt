/*
 * Shared content for a chat camera dialog: a close icon plus permission and retry labels, each a
 * top-level lambda built once.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Has no RowScope receiver, unlike the labels, so it fits plain content slots; screen readers
 * announce its content description.
 */
internal val closeCameraIcon: @Composable () -> Unit =
  {
    Icon(Icons.Default.Close, contentDescription = "Close camera", tint = Color.White)
  }

internal val allowCameraButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Allow camera")
  }

internal val openSettingsButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Open settings")
  }

internal val tryAgainButtonText: @Composable RowScope.() -> Unit =
  {
    Text("Try again")
  }
