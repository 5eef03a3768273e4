package com.zenrovex.letstalkh.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Temporary screen-keep-on guard that restores previous state on dispose.
 */
internal class KeepScreenOnDisposable(
    private val chatView: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Restores the saved value rather than false, so an earlier keep-on setting survives.
        chatView.keepScreenOn = previous
    }
}
