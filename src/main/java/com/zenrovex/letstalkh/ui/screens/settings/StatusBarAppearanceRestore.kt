/*
 * Puts back a saved light-status-bar setting when a Compose DisposableEffect is disposed.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class StatusBarAppearanceRestore(
    private val original: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if either the saved value or the controller is null.
        original?.let { controller?.isAppearanceLightStatusBars = it }
    }
}
