/*
 * Renders a voice message player: a play/pause/retry button, a waveform slider for seeking with
 * elapsed and total time, a speed chip, and an error line below. VoicePlaybackControls picks
 * either a shared ChatVoicePlayback player, when that playback's current note equals this
 * message's note, or a local AudioPlayerHelper kept per uri. It collects that player's state flows
 * to build labels and icons. Taps and seeks go through the shared playback when one is given, and
 * otherwise straight to the player. VoiceWaveformTrack draws the slider track from waveform peaks
 * that load asynchronously.
 */
package com.zenrovex.letstalkh.ui.components

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.media.AudioPlayerHelper
import com.zenrovex.letstalkh.media.audio.VoiceWaveform
import com.zenrovex.letstalkh.media.audio.VoiceWaveformLoader
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * playAfterRetry works as a counter. Each time it rises above the last value acted on, playback
 * starts once, as soon as loading is false and a uri is present.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoicePlaybackControls(
    uri: Uri?,
    loading: Boolean,
    onRetry: (() -> Unit)? = null,
    playback: ChatVoicePlayback? = null,
    messageId: String? = null,
    playAfterRetry: Int = 0,
) {
    val context = LocalContext.current
    // A note needs both an id and a uri. Without one, shared playback is never used and the local
    // player handles everything.
    val note = if (messageId == null || uri == null) null else PlayingVoiceNote(messageId, uri)
    val localPlayer = remember(uri) { AudioPlayerHelper(context) }
    // The shared player is used only while the playback's current note equals this one. Any other
    // message keeps showing its own local player state.
    val usesSharedPlayback = playback != null && note != null && playback.note == note
    val player = if (usesSharedPlayback) checkNotNull(playback).player else localPlayer

    val playing by player.isPlaying.collectAsStateWithLifecycle()
    val playRequested by player.playRequested.collectAsStateWithLifecycle()
    val preparing by player.isPreparing.collectAsStateWithLifecycle()
    val completed by player.completed.collectAsStateWithLifecycle()
    val position by player.currentPosition.collectAsStateWithLifecycle()

    val durationState by player.duration.collectAsStateWithLifecycle()
    val speed by player.playbackSpeed.collectAsStateWithLifecycle()
    val playError by player.error.collectAsStateWithLifecycle()
    // Set by the waveform loader's duration callback. It serves as the fallback length until the
    // player reports a positive duration.
    var previewDuration by remember(uri) { mutableStateOf(0L) }
    // Keying on uri restarts produceState, so a new uri loads its own waveform. The value stays
    // null while loading and when uri is null.
    val waveform = key(uri) {
        val result by produceState<VoiceWaveform?>(null) {
            value = uri?.let {
                VoiceWaveformLoader.load(context, it) { duration ->
                    previewDuration = duration
                }
            }
        }
        result
    }
    // The local player's position is polled every 50 ms only while it plays. A change of playing
    // cancels the loop and relaunches it with the new value. Nothing is polled here while the
    // shared player is in use.
    LaunchedEffect(player, playing, usesSharedPlayback) {
        while (playing && !usesSharedPlayback) {
            player.pollPosition()
            delay(50)
        }
    }
    // Stops the local player when the composable leaves, and also the old player when a new uri
    // makes remember create a new one.
    DisposableEffect(localPlayer) { onDispose { localPlayer.stop() } }
    // Not keyed on uri, so it survives the effect reruns. For example, playAfterRetry 1 with
    // loading true does nothing. Once loading ends with a uri, playback starts and 1 is recorded,
    // so later reruns with 1 are ignored.
    var lastStartedRetry by remember { mutableStateOf(0) }
    LaunchedEffect(playAfterRetry, loading, uri) {
        if (!loading && uri != null && playAfterRetry > lastStartedRetry) {
            lastStartedRetry = playAfterRetry
            // Shared playback is toggled even when it holds a different note, which lets it switch
            // over to this message.
            if (playback != null && note != null) playback.toggle(note, speed) else localPlayer.playPause(uri)
        }
    }
    // Non-null only during a slider drag. While set, the slider and time label follow the finger
    // instead of the live position.
    var draggingFraction by remember(uri) { mutableStateOf<Float?>(null) }
    // Example: if the player reports 0 and the preview gave 12000, the duration is 12000 ms.
    val duration = durationState.takeIf { it > 0 }?.toLong() ?: previewDuration
    // Example: position 3000 with duration 12000 gives 0.25. With no known duration the slider
    // sits at 0.
    val displayedFraction = draggingFraction
        ?: if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    // While dragging, the label previews the target time. A fraction of 0.5 of 12000 gives 6000,
    // shown as 0:06.
    val displayedMillis =
        if (draggingFraction != null) (duration * displayedFraction).toLong() else position.toLong()
    val seekEnabled = !loading && uri != null && duration > 0L
    // Floats are matched exactly, and any speed not listed is labelled 1x.
    val speedLabel = when (speed) {
        0.5f -> "0.5x"
        1.5f -> "1.5x"
        2f -> "2x"
        else -> "1x"
    }
    val canStartPlayback = uri != null && playError == null
    // With no retry callback, the play icon stays even when playback isn't possible. The Refresh
    // icon appears only when retry exists and there is no uri or there is an error.
    val canRetry = canStartPlayback || onRetry == null
    val actionIcon = when {
        playRequested -> Icons.Default.Pause
        canRetry && completed -> Icons.Default.Replay
        canRetry -> Icons.Default.PlayArrow
        else -> Icons.Default.Refresh
    }
    // Same order as the icon, with Resume added once the position has moved past zero.
    val actionDescription = when {
        playRequested -> "Pause audio"
        canRetry && completed -> "Replay audio"
        canRetry && position > 0 -> "Resume audio"
        canRetry -> "Play audio"
        else -> "Retry loading audio"
    }

    Column {
        Row(
            modifier = Modifier
                .widthIn(max = 288.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                when {
                    loading -> CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = AppColors.accent,
                        strokeWidth = 2.dp,
                    )

                    else -> Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clip(CircleShape)
                            .clickable(
                                enabled = uri != null || onRetry != null,
                                onClickLabel = if (preparing) "Toggle playback when ready" else null,
                                role = Role.Button,
                                onClick = {
                                    when {
                                        // An error wins over playback when retry exists. The
                                        // player is stopped first, then the caller is asked to
                                        // reload.
                                        playError != null && onRetry != null -> {
                                            player.stop()
                                            onRetry()
                                        }

                                        playback != null && note != null -> playback.toggle(note, speed)
                                        uri != null -> player.playPause(uri)
                                        // With no uri, the only action left is asking the caller
                                        // to retry.
                                        onRetry != null -> onRetry()
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(AppColors.accent, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                actionIcon,
                                contentDescription = actionDescription,
                                modifier = Modifier.size(22.dp),
                                tint = Color.White,
                            )
                        }
                        // A ring around the button shows that play was requested but the player is
                        // still preparing.
                        if (preparing && playRequested) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(42.dp),
                                color = AppColors.accent,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                Slider(
                    value = displayedFraction,
                    onValueChange = { draggingFraction = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .semantics { contentDescription = "Playback position" },
                    enabled = seekEnabled,
                    onValueChangeFinished = {
                        draggingFraction?.let { fraction ->
                            uri?.let {
                                // The player takes Int milliseconds, so the product is clamped.
                                // For example, 12000 × 0.5 gives 6000.
                                val seekPosition =
                                    (duration * fraction).toLong().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                                if (playback != null && note != null) {
                                    playback.seek(note, seekPosition, speed)
                                } else {
                                    player.seekTo(it, seekPosition)
                                }
                            }
                        }
                        draggingFraction = null
                    },
                    thumb = {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(
                                    if (seekEnabled) AppColors.text else Color.Transparent,
                                    CircleShape,
                                ),
                        )
                    },
                    track = {
                        VoiceWaveformTrack(waveform?.peaks.orEmpty(), displayedFraction)
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(formatVoiceTime(displayedMillis), color = AppColors.muted, fontSize = 11.sp, maxLines = 1)
                    // Total time is shown only once some duration is known, either from the player
                    // or the preview.
                    if (duration > 0L) {
                        Text(formatVoiceTime(duration), color = AppColors.muted, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }

            // The chip cycles speed on whichever player is active, so for a shared note it changes
            // the shared player's speed.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .clip(CircleShape)
                    .clickable(
                        enabled = uri != null,
                        onClickLabel = "Change playback speed",
                        role = Role.Button,
                        onClick = player::cyclePlaybackSpeed,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = speedLabel,
                    modifier = Modifier
                        .widthIn(min = 38.dp)
                        .border(1.dp, AppColors.border, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    color = AppColors.text,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        if (!loading) {
            // The player's own error text comes first. The generic load failure shows only when
            // there is no uri and a retry is possible.
            val message = playError ?: when {
                uri == null && onRetry != null -> "Could not load this voice message. Tap to retry."
                else -> null
            }
            if (message != null) {
                Text(message, color = AppColors.accent, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Draws the slider track as amplitude bars, or as a flat line when there are no peaks. Anything at
 * or before progress times width is drawn in the played color.
 */
@Composable
private fun VoiceWaveformTrack(peaks: List<Float>, progress: Float) {
    val remainingColor = AppColors.muted.copy(alpha = 0.55f)
    val playedColor = AppColors.text

    Canvas(modifier = Modifier.fillMaxWidth().height(34.dp)) {
        val width = size.width
        val playedX = width * progress

        // Mirrors x in right-to-left layouts, so progress grows from the right edge.
        fun xForLogical(value: Float): Float =
            if (layoutDirection == LayoutDirection.Rtl) width - value else value

        // With no peaks, a full-width line is drawn first and the played part is laid over it.
        if (peaks.isEmpty()) {
            val startX = xForLogical(0f)
            drawLine(
                color = remainingColor,
                start = Offset(startX, center.y),
                end = Offset(xForLogical(width), center.y),
                strokeWidth = 2.dp.toPx(),
            )
            if (progress > 0f) {
                drawLine(
                    color = playedColor,
                    start = Offset(startX, center.y),
                    end = Offset(xForLogical(playedX), center.y),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            return@Canvas
        }

        // Aims for one bar per 3 dp, clamped between 1 and the peak count. For example, 300 px at
        // density 1 gives 100 bars, cut to 40 when there are only 40 peaks.
        val barCount = (width / 3.dp.toPx()).toInt().coerceIn(1, peaks.size)
        val slotWidth = width / barCount
        val barWidth = minOf(2.dp.toPx(), slotWidth / 2f)
        val minHeight = 1.dp.toPx()
        // Round caps add half the stroke width at each end, so they are subtracted along with the
        // minimum height. An amplitude of 1 then fills the canvas height.
        val maxExtraHeight = size.height - barWidth - minHeight

        repeat(barCount) { index ->
            val startPeak = peaks.size * index / barCount
            val endPeak = peaks.size * (index + 1) / barCount
            val amplitude = (startPeak until endPeak).fold(0f) { acc, it -> maxOf(acc, peaks[it]) }
            val barHeight = minHeight + maxExtraHeight * amplitude
            // Bars sit at slot centers. A bar counts as played once its center is at or before
            // playedX.
            val logicalX = slotWidth * (index + 0.5f)
            val x = xForLogical(logicalX)
            drawLine(
                color = if (logicalX <= playedX) playedColor else remainingColor,
                start = Offset(x, center.y - barHeight / 2f),
                end = Offset(x, center.y + barHeight / 2f),
                strokeWidth = barWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Minutes are not wrapped into hours. For example, 125000 ms gives 2:05 and 3725000 gives 62:05.
 */
private fun formatVoiceTime(milliseconds: Long): String =
    "%d:%02d".format(Locale.getDefault(), milliseconds / 60_000, milliseconds / 1_000 % 60)
