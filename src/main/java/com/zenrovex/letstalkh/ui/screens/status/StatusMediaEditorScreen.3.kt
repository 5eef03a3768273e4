package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenrovex.letstalkh.ui.theme.letsTalkhPrimary
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Status media editor helpers: the video preview binding, the drag and transform helpers for the
// video and overlay, the toolbar icons, the mute and HD toggles, and the export launch.

// Attaches the current player to the preview view only when it changed.
internal fun bindPreviewPlayer(playerState: MutableState<ExoPlayer?>, view: PlayerView) {
    // Assigning only on a change avoids rebinding the same player on every call. A null player
    // detaches the view.
    if (view.player != playerOf(playerState)) {
        view.player = playerOf(playerState)
    }
}

internal fun videoOffsetX(state: MutableFloatState): Float = state.floatValue

internal fun videoOffsetY(state: MutableFloatState): Float = state.floatValue

internal fun videoScale(state: MutableFloatState): Float = state.floatValue

internal fun videoRotation(state: MutableFloatState): Float = state.floatValue

/**
 * roundToInt rounds ties upward, so 12.5 becomes 13 and -12.5 becomes -12.
 */
internal fun Density.videoOffset(offsetXState: MutableFloatState, offsetYState: MutableFloatState): IntOffset =
    IntOffset(videoOffsetX(offsetXState).roundToInt(), videoOffsetY(offsetYState).roundToInt())

internal fun GraphicsLayerScope.applyVideoTransform(scaleState: MutableFloatState, rotationState: MutableFloatState) {
    // One value drives both axes, so the video always scales uniformly. rotationZ is in degrees.
    scaleX = videoScale(scaleState)
    scaleY = videoScale(scaleState)
    rotationZ = videoRotation(rotationState)
}

private fun overlayOffsetX(state: MutableFloatState): Float = state.floatValue

private fun overlayOffsetY(state: MutableFloatState): Float = state.floatValue

private fun overlayScale(state: MutableFloatState): Float = state.floatValue

private fun overlayRotation(state: MutableFloatState): Float = state.floatValue

internal fun Density.overlayOffset(offsetXState: MutableFloatState, offsetYState: MutableFloatState): IntOffset =
    IntOffset(overlayOffsetX(offsetXState).roundToInt(), overlayOffsetY(offsetYState).roundToInt())

internal fun GraphicsLayerScope.applyOverlayTransform(scaleState: MutableFloatState, rotationState: MutableFloatState) {
    // The overlay uses the same uniform scale and rotation in degrees as the video.
    scaleX = overlayScale(scaleState)
    scaleY = overlayScale(scaleState)
    rotationZ = overlayRotation(rotationState)
}

internal fun clearVideoUri(edit: StatusMediaEdit) {
    setVideoUri(edit, null)
}

internal fun openTrimDialog(trimDialogState: MutableState<Boolean>) {
    setShowTrimDialog(trimDialogState, true)
}

// Shows the trimmed range; the icon is highlighted once the clip is longer than 30 s or trimmed.
@Composable
internal fun TrimRangeBadge(durationMs: Long, trimEndMs: Long, edit: StatusMediaEdit) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.ContentCut,
            contentDescription = "Trim Video",
            modifier = Modifier.size(14.dp),
            tint = if (durationMs <= 30000L && trimStartMs(edit) <= 0L) Color.White else letsTalkhPrimary
        )
        // The length uses integer division, so it truncates. A start of 2000 and an end of 17500
        // shows "(15s)". An end before the start gives a negative value.
        Text(
            text = formatDurationMs(trimStartMs(edit)) + " - " + formatDurationMs(trimEndMs) +
                " (" + (trimEndMs - trimStartMs(edit)) / 1000L + "s)",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
internal fun EditToolIcon(mediaType: String) {
    // This branch must match onEditToolClick so the icon names the dialog it opens.
    Icon(
        imageVector = if (mediaType == "VIDEO") Icons.Default.ContentCut else Icons.Default.Crop,
        contentDescription = if (mediaType == "VIDEO") "Trim Video" else "Crop",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal fun onEditToolClick(
    mediaType: String,
    trimDialogState: MutableState<Boolean>,
    cropDialogState: MutableState<Boolean>
) {
    // Any other value, including a lowercase "video", opens the crop dialog.
    if (mediaType == "VIDEO") {
        setShowTrimDialog(trimDialogState, true)
    } else {
        setShowCropDialog(cropDialogState, true)
    }
}

@Composable
internal fun MuteIcon(edit: StatusMediaEdit) {
    Icon(
        imageVector = if (isVideoMuted(edit)) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (isVideoMuted(edit)) "Unmute Video" else "Mute Video",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal fun toggleMute(context: Context, edit: StatusMediaEdit, playerState: MutableState<ExoPlayer?>) {
    setVideoMuted(edit, !isVideoMuted(edit))
    // The mute flag always flips. The volume changes only when a player exists, so a player
    // created later must read the flag itself. Reading the flag after the toggle keeps the volume
    // and the toast in step with the new value.
    playerOf(playerState)?.volume = if (isVideoMuted(edit)) 0f else 1f
    Toast.makeText(context, if (isVideoMuted(edit)) "Video muted" else "Video unmuted", Toast.LENGTH_SHORT).show()
}

internal fun openDurationSheet(state: MutableState<Boolean>) {
    setShowDurationSheet(state, true)
}

internal fun openFilterSheet(state: MutableState<Boolean>) {
    setShowFilterSheet(state, true)
}

internal fun openSpeedSheet(state: MutableState<Boolean>) {
    setShowSpeedSheet(state, true)
}

internal fun pickAudio(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    // The MIME filter limits the picker to audio. The result Uri can be null.
    launcher.launch("audio/*")
}

@Composable
internal fun HdLabel(hdState: MutableState<Boolean>) {
    Text(
        text = "HD",
        color = if (isHdEnabled(hdState)) Color(0xFF4CAF50) else Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

internal fun toggleHd(context: Context, hdState: MutableState<Boolean>) {
    setHdEnabled(hdState, !isHdEnabled(hdState))
    // The toast reads the flag after the toggle, so it reports the new quality.
    Toast.makeText(context, if (isHdEnabled(hdState)) "HD quality enabled" else "Standard quality", Toast.LENGTH_SHORT).show()
}

internal fun openQualitySheet(state: MutableState<Boolean>) {
    setShowQualitySheet(state, true)
}

// Starts the export unless one is already running or the editor is busy.
internal fun startExport(
    isBusy: Boolean,
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    edit: StatusMediaEdit,
    context: Context,
    isVideo: Boolean,
    frameScale: Float,
    density: Density,
    resultState: MutableState<Boolean>
) {
    // The check runs once, before launching, so it blocks a new export only if exportingState
    // already reads true or isBusy is set at call time. The coroutine is tied to scope and is
    // cancelled with it.
    if (!isExporting(exportingState) && !isBusy) {
        scope.launch {
            exportStatusMedia(edit, context, exportingState, isVideo, frameScale, density, resultState)
        }
    }
}
