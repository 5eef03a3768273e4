/*
 * Plays one audio URI at a time through a single ExoPlayer and mirrors the player's state into
 * read-only StateFlows for a UI to observe. playPause and seekTo act on the existing player when
 * the URI matches. Otherwise they build a fresh player through prepare, which first tears down the
 * old one. Player events, user actions and pollPosition all call publish, which copies playing,
 * completion, buffering, duration and position from the player. stop releases the player and
 * resets every flow, and fail runs stop before setting the error message.
 */
package com.zenrovex.letstalkh.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Audio Player helper using Media3 ExoPlayer to play voice memo playback.
 */
class AudioPlayerHelper(private val context: Context) {

    /**
     * Set together by prepare and cleared together by stop, so a non-null player is always the one
     * playing activeUri.
     */
    private var player: ExoPlayer? = null
    private var activeUri: Uri? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * True while playback is wanted and has not ended, so it can be true during buffering before
     * isPlaying turns true.
     */
    private val _playRequested = MutableStateFlow(false)
    val playRequested: StateFlow<Boolean> = _playRequested.asStateFlow()

    private val _isPreparing = MutableStateFlow(false)
    val isPreparing: StateFlow<Boolean> = _isPreparing.asStateFlow()

    private val _currentPosition = MutableStateFlow(0)
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0)
    val duration: StateFlow<Int> = _duration.asStateFlow()

    private val _completed = MutableStateFlow(false)
    val completed: StateFlow<Boolean> = _completed.asStateFlow()

    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun playPause(uri: Uri) {
        val active = player
        if (active != null && activeUri == uri) {
            when {
                // An ended player keeps playWhenReady true, so the STATE_ENDED check makes a tap
                // after completion replay instead of pause.
                active.playWhenReady && active.playbackState != Player.STATE_ENDED -> {
                    active.pause()
                    publish(active)
                }
                else -> {
                    // Rewinds a finished memo, so tapping a 5 s clip at its end plays it again
                    // from 0 ms.
                    if (active.playbackState == Player.STATE_ENDED) {
                        active.seekTo(0L)
                    }
                    active.play()
                    publish(active)
                }
            }
            return
        }

        prepare(uri = uri, initialSeekMs = 0, autoPlay = true)
    }

    private fun prepare(uri: Uri, initialSeekMs: Int, autoPlay: Boolean) {
        // Releases any previous player and clears the error, so only one player exists at a time.
        stop()
        activeUri = uri
        _currentPosition.value = initialSeekMs
        _isPreparing.value = true
        _playRequested.value = autoPlay

        try {
            ExoPlayer.Builder(context.applicationContext)
                .build()
                .also { exoPlayer ->
                    player = exoPlayer
                    exoPlayer.addListener(object : Player.Listener {
                        override fun onEvents(eventPlayer: Player, events: Player.Events) {
                            // The identity check drops late events from a player that stop has
                            // already replaced or released.
                            if (player === eventPlayer) {
                                publish(exoPlayer)
                            }
                        }

                        override fun onPlayerError(sourceError: PlaybackException) {
                            if (player === exoPlayer) {
                                fail(sourceError)
                            }
                        }
                    })
                    // Passing true lets ExoPlayer manage audio focus for speech playback.
                    exoPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(),
                        true
                    )
                    // Passing the start position with the item lets seekTo on a new URI land there
                    // without starting playback.
                    exoPlayer.setMediaItem(MediaItem.fromUri(uri), initialSeekMs.toLong())
                    // Keeps the speed chosen earlier, even when it was chosen with no player.
                    exoPlayer.setPlaybackSpeed(_playbackSpeed.value)
                    exoPlayer.playWhenReady = autoPlay
                    exoPlayer.prepare()
                }
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun pause() {
        player?.let {
            it.pause()
            publish(it)
        }
    }

    private fun fail(error: Exception) {
        Log.w("AudioPlayerHelper", "Voice playback failed", error)
        stop()
        // Set after stop because stop clears _error.
        _error.value = "Could not play this audio. Tap to retry."
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        player?.setPlaybackSpeed(speed)
    }

    fun cyclePlaybackSpeed(): Float {
        // Cycles 0.5 → 1.0 → 1.5 → 2.0 → 0.5 by exact float match, so a value such as 1.25 from
        // setPlaybackSpeed jumps to 0.5.
        val next = when (_playbackSpeed.value) {
            0.5f -> 1.0f
            1.0f -> 1.5f
            1.5f -> 2.0f
            else -> 0.5f
        }
        setPlaybackSpeed(next)
        return next
    }

    fun seekTo(uri: Uri, positionMs: Int) {
        // Negative positions clamp to 0.
        val targetMs = positionMs.coerceAtLeast(0)
        val active = player
        if (active != null && activeUri == uri) {
            active.seekTo(targetMs.toLong())
            publish(active)
        } else {
            prepare(uri = uri, initialSeekMs = targetMs, autoPlay = false)
        }
    }

    /**
     * Position changes raise no player events, so the caller must call this periodically to
     * advance currentPosition.
     */
    fun pollPosition() {
        player?.let(::publish)
    }

    private fun publish(active: ExoPlayer) {
        _isPlaying.value = active.isPlaying
        _completed.value = active.playbackState == Player.STATE_ENDED
        _playRequested.value = active.playWhenReady && !_completed.value
        _isPreparing.value = active.playbackState == Player.STATE_BUFFERING
        // duration is negative (C.TIME_UNSET) until known, which coerceIn maps to 0; the upper cap
        // keeps toInt from wrapping.
        _duration.value = active.duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        _currentPosition.value = active.currentPosition.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    fun stop() {
        val active = player
        // Clearing player before release makes any callback fired during release fail the identity
        // checks in the listener.
        player = null
        activeUri = null
        active?.release()
        _isPreparing.value = false
        _isPlaying.value = false
        _playRequested.value = false
        _completed.value = false
        _currentPosition.value = 0
        _duration.value = 0
        _error.value = null
    }
}
