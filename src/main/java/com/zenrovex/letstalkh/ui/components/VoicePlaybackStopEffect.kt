/*
 * Stops the audio player when the DisposableEffect returning this object is disposed, such as on
 * leaving composition.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.zenrovex.letstalkh.media.AudioPlayerHelper

internal class VoicePlaybackStopEffect(
    private val audioPlayer: AudioPlayerHelper
) : DisposableEffectResult {
    override fun dispose() {
        audioPlayer.stop()
    }
}
