/*
 * Copies ExoPlayer events into Compose state: the playing flag, the media duration, an error
 * message and a completion callback.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast

class GhostMediaPlaybackListener internal constructor(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val duration: MutableLongState,
    private val complete: State<() -> Unit>,
    private val error: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Duration is only known once the player is ready; completion fires when playback ends.
        if (state == Player.STATE_READY) duration.longValue = player.duration.coerceAtLeast(0L)
        if (state == Player.STATE_ENDED) complete.value.invoke()
    }

    override fun onPlayerError(cause: PlaybackException) {
        // The cause is dropped; users only ever see this fixed text.
        error.value = "Could not play this media."
    }
}
