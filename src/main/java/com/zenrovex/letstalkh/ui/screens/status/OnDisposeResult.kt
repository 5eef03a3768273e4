/*
 * Compose dispose result that releases the given player, if there is one, when the effect leaves
 * composition.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class OnDisposeResult(
    private val player: ExoPlayer?
) :DisposableEffectResult{


    override fun dispose() {
        player?.release()
    }
}
