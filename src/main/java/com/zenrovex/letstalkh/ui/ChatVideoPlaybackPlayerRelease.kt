/*
 * Ties an ExoPlayer's lifetime to a Compose DisposableEffect, releasing it when the effect is
 * disposed.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the video player on dispose.
 */
internal class ChatVideoPlaybackPlayerRelease(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
