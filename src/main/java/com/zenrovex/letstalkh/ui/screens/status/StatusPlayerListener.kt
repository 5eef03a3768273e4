/*
 * Player listener that copies playback events into Compose state flags owned by the caller. Errors
 * set the failure flag, and every playing change updates the audio-playing flag whatever the media
 * type.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.zenrovex.letstalkh.data.status.StatusEntity

class StatusPlayerListener(
    private val mediaReady: MutableState<Boolean>,
    private val currentStatus: StatusEntity,
    private val mediaFailed: MutableState<Boolean>,
    private val isAudioPlaying: MutableState<Boolean>
) : Player.Listener {

    override fun onRenderedFirstFrame() {
        mediaReady.value = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Non-audio statuses become ready only through the first rendered frame; audio statuses
        // become ready here on STATE_READY.
        if (currentStatus.type == "AUDIO" && state == Player.STATE_READY) {
            mediaReady.value = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        mediaFailed.value = true
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isAudioPlaying.value = isPlaying
    }
}
