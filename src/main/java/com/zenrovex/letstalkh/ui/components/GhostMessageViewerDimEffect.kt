/*
 * Puts back the window's previous dim amount on disposal; nothing changes if the saved amount or
 * the window is null.
 */
package com.zenrovex.letstalkh.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class GhostMessageViewerDimEffect(
    private val previous: Float?,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        previous?.let { amount ->
            window?.setDimAmount(amount)
        }
    }
}
