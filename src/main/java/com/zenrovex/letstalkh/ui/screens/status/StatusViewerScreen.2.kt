package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImagePainter
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.status.StatusEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

private fun ignoreText(it: String) = Unit

/**
 * Completes at once with false and ignores the argument.
 */
private fun dismissWithFalse(unused: String, done: (Boolean) -> Unit) = done(false)

private fun acceptText(it: String) = Unit

private fun emptyStatusListFlow(it: String): Flow<List<StatusEntity>> = flowOf(emptyList())

/**
 * Emits the first status whose id matches, or null when none does.
 */
private fun findStatusFlow(
    list: List<StatusEntity>,
    id: String
): Flow<StatusEntity?> = flowOf(list.find { it.id == id })

/**
 * Completes at once with false. All three strings are ignored.
 */
private fun dismissReplyWithFalse(
    unused: String,
    unused1: String,
    unused2: String?,
    done: (Boolean) -> Unit
) = done(false)

private fun ignoreOtherText(it: String) = Unit

private fun loadCount(state: MutableIntState): Int = state.intValue


private fun isActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reports the status as viewed when the screen resumes, unless it already was.
private fun onStatusResumed(
    alreadySeen: Boolean,
    onSeen: (String) -> Unit,
    entity: StatusEntity,
    scope: LifecycleResumePauseEffectScope
): LifecyclePauseOrDisposeEffectResult {
    if (!alreadySeen) {
        onSeen(entity.id)
    }
    // Nothing to undo on pause, so the pause block is empty.
    return scope.onPauseOrDispose { }
}

private fun isSeen(state: MutableState<Boolean>): Boolean = state.value

private fun setSeen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun markSeen(
    onSeen: (String) -> Unit,
    entity: StatusEntity,
    seenState: MutableState<Boolean>
) {
    // Sets the flag before calling onSeen, so a given seenState reports the status at most once,
    // even if onSeen leads back here.
    if (!isSeen(seenState)) {
        setSeen(seenState, true)
        onSeen(entity.id)
    }
}

private fun isUserPaused(state: MutableState<Boolean>): Boolean = state.value

private fun setUserPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHidden(state: MutableState<Boolean>): Boolean = state.value

private fun setHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFinished(state: MutableState<Boolean>): Boolean = state.value

private fun setFinished(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


private fun statusPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value


private fun isPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isImageLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setImageLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentSource(state: MutableState<String?>): String? = state.value


private fun currentIndex(state: MutableIntState): Int = state.intValue


private fun hasError(state: MutableState<Boolean>): Boolean = state.value

private fun setHasError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Builds this effect's player for the current source. A player is created only when shouldLoad is
 * true and a source is set. Otherwise null is published, so the view shows no player.
 */
private fun playerDisposableEffect(
    shouldLoad: Boolean,
    context: Context,
    sourceState: MutableState<String?>,
    seenState: MutableState<Boolean>,
    entity: StatusEntity,
    errorState: MutableState<Boolean>,
    finishedState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    hiddenState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val source = currentSource(sourceState)
    val player = if (!shouldLoad || source == null) {
        null
    } else {
        try {
            createStatusPlayer(
                context = context,
                source = source
            ).apply {
                addListener(
                    StatusPlayerListener(
                        seenState = seenState,
                        entity = entity,
                        errorState = errorState,
                        finishedState = finishedState
                    )
                )
                // Computed once, at creation. A player created while the user has paused or the
                // screen is hidden stays idle until play() is called.
                playWhenReady = !isUserPaused(pausedState) && !isHidden(hiddenState)
                prepare()
            }
        } catch (exception: Exception) {
            // A failing player setup is logged and turned into the error flag, and null is
            // published instead of a half-built player. The exception is not passed to the caller.
            Log.w("StatusViewerScreen", "Could not open status media", exception)
            setHasError(errorState, true)
            null
        }
    }
    // Published even when null, so a player from an earlier source is never left in the view after
    // the effect reruns.
    setStatusPlayer(playerState, player)
    // Each run of the effect owns the player it created and releases only that one. A key change
    // releases the old player before the next one is built.
    return scope.onDispose {
        player?.release()
    }
}

private fun onImageSuccess(
    state: MutableState<Boolean>,
    it: AsyncImagePainter.State.Success
) {
    setImageLoaded(state, true)
}

private fun onImageError(
    state: MutableState<Boolean>,
    it: AsyncImagePainter.State.Error
) {
    setHasError(state, true)
}

private fun createPlayerView(
    playerState: MutableState<ExoPlayer?>,
    ctx: Context
): PlayerView {
    val root = LayoutInflater.from(ctx)
        .inflate(R.layout.status_video_player, null)
    // The layout root must be a PlayerView. Any other root type throws ClassCastException.
    return (root as PlayerView).apply {
        player = statusPlayer(playerState)
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
    }
}

private fun updatePlayerView(
    playerState: MutableState<ExoPlayer?>,
    view: PlayerView
) {
    // Reassigns only when the instance differs, so recomposition with the same player leaves the
    // view's binding untouched.
    if (view.player != statusPlayer(playerState)) {
        view.player = statusPlayer(playerState)
    }
}


@Composable
private fun StatusVoiceStatus(
    entity: StatusEntity,
    playingState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Voice Status", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        AnimatedWaveformBars(isPlaying(playingState))
        Spacer(Modifier.height(16.dp))
        // Whole seconds with an "s" suffix, for example 15 becomes "15s".
        Text("${entity.durationSeconds}s", color = Color.White.copy(alpha = 0.8f))
    }
}


private fun retryWithSource(
    s: String,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    state2: MutableIntState
) {
    // Clears the loaded flag before switching source, so the old image's success never counts for
    // the new one.
    setImageLoaded(state, false)
    setCurrentSource(state1, s)
    // Advances by one per retry, for example from 0 to 1.
    setCurrentIndex(state2, currentIndex(state2) + 1)
}


private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

private fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleMute(
    mutedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>
) {
    setMuted(mutedState, !isMuted(mutedState))
    // Reads the flag after it has been flipped. If it was unmuted, it is now muted and the volume
    // becomes 0f. With no player, only the flag changes.
    statusPlayer(playerState)?.volume = if (isMuted(mutedState)) 0f else 1f
}

@Composable
private fun MuteIcon(mutedState: MutableState<Boolean>) {
    return Icon(
        imageVector = if (isMuted(mutedState)) {
            Icons.AutoMirrored.Filled.VolumeOff
        } else {
            Icons.AutoMirrored.Filled.VolumeUp
        },
        contentDescription = if (isMuted(mutedState)) "Unmute" else "Mute",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

private fun pausePlayback(
    pausedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>,
    finishedState: MutableState<Boolean>
) {
    // A user pause also marks playback finished. resumePlayback clears both flags before calling
    // play().
    setUserPaused(pausedState, true)
    statusPlayer(playerState)?.pause()
    setFinished(finishedState, true)
}

private fun resumePlayback(
    finishedState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>
) {
    setFinished(finishedState, false)
    setUserPaused(pausedState, false)
    statusPlayer(playerState)?.play()
}
