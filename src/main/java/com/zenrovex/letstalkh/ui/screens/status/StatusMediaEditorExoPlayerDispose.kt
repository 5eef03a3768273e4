/*
 * Releases the ExoPlayer held in the state when a Compose disposable effect ends, then sets the
 * state to null so no one reads a released player.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class StatusMediaEditorExoPlayerDispose(
    private val exoPlayerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayerState.value?.release()
        exoPlayerState.value = null
    }
}
