package com.zenrovex.letstalkh.ui.screens.call

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears FLAG_KEEP_SCREEN_ON on dispose unless the window was already
 * kept awake before.
 */
class KeepAwakeDisposable(
    private val alreadyAwake: Boolean,
    private val callWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Keeps the flag if it was already set before, so dispose never clears it for another
        // owner. A null window is a no-op.
        if (!alreadyAwake) {
            callWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
