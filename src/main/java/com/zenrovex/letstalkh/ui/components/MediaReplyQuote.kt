/*
 * Builds the reply quote for a message that may carry media, giving ReplyQuote a text snippet and,
 * when the message has a media kind, a 48dp thumbnail slot. For photos and videos, the thumbnail
 * first tries the attachment's inline base64 preview, which must pass a length limit and
 * MediaSafetyInspector, then falls back to a cached file URI from the caller's loader. Both
 * sources are decoded through Coil into a software bitmap with disk caching turned off. Until a
 * bitmap arrives, or if none does, the slot shows an icon for the media kind.
 */
package com.zenrovex.letstalkh.ui.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
fun MediaReplyQuote(
    original: MessageEntity,
    name: String,
    modifier: Modifier = Modifier,
    getCachedMediaUri: suspend (MediaAttachmentMetadata) -> Uri? = { null },
    onClick: () -> Unit = {},
    onCancel: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null
) {
    // Keyed on original, so replyPreview runs again only when a different (unequal) message is
    // passed.
    val preview = remember(original) { original.replyPreview() }
    // When preview.kind is null the thumbnail lambda is null, so ReplyQuote gets no thumbnail slot
    // at all.
    ReplyQuote(
        name = name,
        snippet = preview.snippet,
        modifier = modifier,
        onClick = onClick,
        onCancel = onCancel,
        onLongClick = onLongClick,
        thumbnail = preview.kind?.let { kind ->
            {
                ReplyThumbnail(
                    kind = kind,
                    metadata = preview.attachment,
                    getCachedMediaUri = getCachedMediaUri
                )
            }
        }
    )
}

@Composable
private fun ReplyThumbnail(
    kind: ReplyMediaKind,
    metadata: MediaAttachmentMetadata?,
    getCachedMediaUri: suspend (MediaAttachmentMetadata) -> Uri?
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The 48dp slot converted to pixels and clamped to 48..192, e.g. density 3.0 gives 144,
    // density 0.75 gives 36 raised to 48, density 5.0 gives 240 cut to 192.
    val sizePx = with(density) { 48.dp.roundToPx() }.coerceIn(48, 192)
    // The producer reads the latest loader through this state, so a new lambda from the caller is
    // used without restarting the load.
    val cachedLoader by rememberUpdatedState(getCachedMediaUri)
    // Restarts the load only when metadata or sizePx changes; the value goes back to null first.
    val thumbnail by produceState<Bitmap?>(
        initialValue = null,
        metadata,
        sizePx
    ) {
        // Only photos and videos get a bitmap; other kinds keep null and fall through to the icon.
        if (metadata == null ||
            kind !in setOf(ReplyMediaKind.PHOTO, ReplyMediaKind.VIDEO)
        ) {
            return@produceState
        }
        // Oversized or unsafe inline thumbnails are ignored
        val inlineBytes = metadata.thumbnailBase64
            ?.takeIf { it.length <= 48000 }
            ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.takeIf { MediaSafetyInspector.isSafeThumbnail(it) }
        // Null if the string exceeds 48000 chars, Base64 throws (caught by runCatching), the
        // inspector rejects the bytes, or Coil yields no BitmapDrawable.
        value = inlineBytes?.let { decodeThumbnail(context, sizePx, it) }
        // Returning here means the cached-media loader is never called once the inline preview
        // decoded.
        if (value != null) {
            return@produceState
        }
        // Fall back to the cached media file
        val uri = cachedLoader(metadata)
        // A null URI leaves the value null, so the kind icon stays visible.
        if (uri != null) {
            value = decodeThumbnail(context, sizePx, uri)
        }
    }
    // A local copy lets the semantics block and the content read the same value within one
    // composition.
    val bitmap = thumbnail
    // Exhaustive over ReplyMediaKind, as is the icon choice below, so a new kind must be added to
    // both.
    val accessibilityLabel = when (kind) {
        ReplyMediaKind.PHOTO -> "Reply photo preview"
        ReplyMediaKind.VIDEO -> "Reply video preview"
        ReplyMediaKind.VOICE -> "Reply voice message"
        ReplyMediaKind.FILE -> "Reply attachment"
        ReplyMediaKind.LOCATION -> "Reply location"
    }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(AppColors.soft)
            .semantics {
                contentDescription = accessibilityLabel
                // Only photo and video report a preview state, since only they can ever load a
                // bitmap.
                if (kind == ReplyMediaKind.PHOTO || kind == ReplyMediaKind.VIDEO) {
                    stateDescription = if (bitmap != null) {
                        "Preview available"
                    } else {
                        "Preview unavailable"
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let {
            CaptureProtectedImage(it, null, Modifier.fillMaxSize(), ContentScale.Crop)
        } ?: run {
            val icon = when (kind) {
                ReplyMediaKind.PHOTO -> Icons.Default.Image
                ReplyMediaKind.VIDEO -> Icons.Default.Videocam
                ReplyMediaKind.VOICE -> Icons.Default.Mic
                ReplyMediaKind.LOCATION -> Icons.Default.LocationOn
                ReplyMediaKind.FILE -> Icons.Default.Description
            }
            Icon(icon, null, Modifier.size(24.dp), tint = AppColors.muted)
        }
        // The play overlay is drawn only on top of a loaded video frame, not on the fallback icon.
        if (bitmap != null && kind == ReplyMediaKind.VIDEO) {
            Icon(Icons.Default.PlayArrow, null, Modifier.size(24.dp), tint = Color.White)
        }
    }
}

/**
 * data is either the decoded inline ByteArray or a cached Uri; Coil accepts both as request data.
 */
private suspend fun decodeThumbnail(context: Context, sizePx: Int, data: Any): Bitmap? {
    // Requests a sizePx square target, a software bitmap instead of a hardware one, and no disk
    // cache writes or reads for this thumbnail.
    val request = ImageRequest.Builder(context)
        .data(data)
        .size(sizePx)
        .allowHardware(false)
        .diskCachePolicy(CachePolicy.DISABLED)
        .build()
    // execute suspends until done; an error result or a non-bitmap drawable both end as null.
    return (Coil.imageLoader(context).execute(request) as? SuccessResult)
        ?.drawable
        ?.let { it as? BitmapDrawable }
        ?.bitmap
}
