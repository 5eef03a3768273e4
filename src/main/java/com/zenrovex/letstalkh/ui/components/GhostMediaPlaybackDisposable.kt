/*
 * Ends an ExoPlayer's life when its Compose effect leaves composition.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class GhostMediaPlaybackDisposable(
    private val player: ExoPlayer,
    private val listener: GhostMediaPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release, so the released player holds no listener.
        player.removeListener(listener)
        player.release()
    }
}
