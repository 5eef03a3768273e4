package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.status.StatusMediaItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareItem(
    isLongForm: Boolean,
    context: Context,
    zoom: Float,
    density: Density,
    flag: MutableState<Boolean>,
    edit: StatusMediaEdit,
    useMetadataRatio: Boolean
): StatusMediaItem {
    val width = edit.previewSize.width.toFloat()
    val height = edit.previewSize.height.toFloat()
    // A blank caption becomes "" for long-form and null otherwise.
    val cap = edit.caption.takeIf { it.isNotBlank() } ?: if (isLongForm) "" else null
    if (edit.type == "IMAGE") {
        val uri = renderCompositedStatusBitmap(
            context,
            edit.uri,
            edit.doodle,
            edit.texts.toList(),
            edit.stickers.toList(),
            edit.filter,
            0f,
            flag.value,
            width,
            height,
            zoom,
            density.density
        )
        return StatusMediaItem(uri.toString(), "IMAGE", caption = cap)
    }
    val meta: VideoMetadata? = if (edit.type == "VIDEO") {
        withContext(Dispatchers.IO) { InstantVideoTrimmer.extractMetadata(context, edit.uri) }
    } else null
    // Without metadata the clip is treated as 5 seconds long; short-form shares are capped at 30 seconds.
    val durationMs = meta?.durationMs ?: 5000L
    // The end is the smallest of trimEnd, the clip length and, for short-form, trimStart + 30000.
    // For example, trimStart 10000, trimEnd 60000 and length 50000 give 40000.
    val vidEnd = minOf(edit.trimEnd, minOf(durationMs, if (isLongForm) Long.MAX_VALUE else edit.trimStart + 30000L))
    // The source is re-encoded only if the start moves, the end falls before the clip end, or
    // audio is muted. Otherwise the original URI is used unchanged.
    val needsGopTrim = edit.type == "VIDEO" && (edit.trimStart > 0 || vidEnd < durationMs || edit.muted)
    val gopTrimUri: Uri = if (needsGopTrim) {
        InstantVideoTrimmer.trimVideoInstantGop(context, edit.uri, edit.trimStart, vidEnd, edit.muted).toUri()
    } else edit.uri
    // Whole seconds, rounded down, with a minimum of 3. For example, 10000..40000 ms gives 30 and
    // 1500 ms gives 3. Non-video items get 8.
    val vidDuration = if (edit.type == "VIDEO") ((vidEnd - edit.trimStart) / 1000L).toInt().coerceAtLeast(3) else 8
    // When set, the overlay is burned into the exported video instead of being sent separately.
    val burnOverlay = useMetadataRatio && edit.type == "VIDEO"
    // With a rotation of 90 or 270, width and height swap so the ratio matches the displayed
    // frame. The ratio is null unless the overlay is burned in.
    val gifRatio = meta?.let { val rot = it.rotation % 180 == 0; if (rot) it.width.toFloat() / it.height else it.height.toFloat() / it.width }
        ?.takeIf { burnOverlay }
    val ovPng = renderCompositedOverlayBitmap(
        context,
        edit.doodle,
        edit.texts.toList(),
        edit.stickers.toList(),
        width,
        height,
        gifRatio,
        if (edit.type == "VIDEO") videoTint(edit.filter) else Color.Transparent,
        zoom,
        density.density
    )
    val musicOverlay = edit.music
    val finalUri = if (edit.type == "VIDEO") {
        InstantVideoTrimmer.exportVideoEdits(
            context,
            gopTrimUri,
            if (burnOverlay) ovPng else null,
            musicOverlay
        )
    } else {
        gopTrimUri
    }
    return StatusMediaItem(
        finalUri.toString(),
        edit.type,
        (if (burnOverlay) null else ovPng)?.toString(),
        vidDuration,
        cap
    )
}

internal fun currentPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value

@OptIn(UnstableApi::class)
internal fun playerEffect(type: String, context: Context, edit: StatusMediaEdit, mutedEdit: StatusMediaEdit, state: MutableState<ExoPlayer?>, scope: DisposableEffectScope): DisposableEffectResult {
    if (type == "VIDEO") {
        val edUri = editUri(edit).toString()
        // A bare absolute path is converted into a file URI.
        val media = if (edUri.startsWith("/")) File(edUri).toUri() else editUri(edit)
        val p = ExoPlayer.Builder(context).build()
        val item = MediaItem.Builder().setUri(media).setMimeType(MimeTypes.VIDEO_MP4).build()
        p.setMediaItem(item); p.repeatMode = Player.REPEAT_MODE_ALL
        p.volume = if (isMuted(mutedEdit)) 0f else 1f; p.playWhenReady = true; p.prepare(); storePlayer(state, p)
    }
    // The dispose step runs for every type and releases whichever player is stored, then clears
    // the slot.
    return scope.onDispose {
        currentPlayer(state)?.release()
        storePlayer(state, null)
    }
}

internal fun onSizeChanged(state: MutableState<IntSize>, size: IntSize) {
    setPreviewSize(state, size)
}

@OptIn(UnstableApi::class)
internal fun createPlayerView(state: MutableState<ExoPlayer?>, ctx: Context): PlayerView = (LayoutInflater.from(ctx).inflate(R.layout.status_video_player, null) as PlayerView)
    .apply { player = currentPlayer(state); setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING) }
