package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable guard that releases the preview ExoPlayer.
 */
internal class DecryptedImagePlayerRelease(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition; the player is unusable afterwards.
        exoPlayer.release()
    }
}
