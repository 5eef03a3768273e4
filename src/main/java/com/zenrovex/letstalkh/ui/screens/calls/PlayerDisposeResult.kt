/*
 * Disposable-effect result that ties an ExoPlayer to the effect's lifetime by releasing it on
 * dispose.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposeResult(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {

    override fun dispose() {
        exoPlayer.release()
    }
}
