/*
 * Holds two fixed composable lambdas for share-button labels, each built once when the object is
 * first used.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDiagnosticsSettings {
    /**
     * The RowScope receiver matches a button's content slot.
     */
    val shareInLetsTalkhButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Share in LetsTalkh")
    }
    val shareWithAnotherAppButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Share with another app")
    }
}
