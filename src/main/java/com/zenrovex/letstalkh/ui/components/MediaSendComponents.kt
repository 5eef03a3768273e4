/*
 * Renders outgoing media messages that are still local drafts. MediaDraftContent decodes the draft
 * JSON held in the message content. It then shows a safety-failure notice, a ghost placeholder for
 * view-once drafts, or a preview and file name for each item, and finishes with MediaUploadStatus.
 * LocalMediaPreview draws image and video thumbnails from a local Uri through
 * CaptureProtectedImage. MediaUploadStatus turns the message status string and optional progress
 * into a retry prompt or a spinner with a label.
 */
package com.zenrovex.letstalkh.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
fun LocalMediaPreview(
    uri: Uri,
    mime: String,
    name: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier.background(AppColors.soft),
        contentAlignment = Alignment.Center
    ) {
        if (mime.startsWith("image/") || mime.startsWith("video/")) {
            val ctx = LocalContext.current
            // Keyed on context and Uri, so recomposition reuses the same request. Size 400 limits
            // the decoded thumbnail, and the disabled disk cache policy keeps Coil from writing
            // these local previews to its disk cache.
            val previewModel = remember(ctx, uri) {
                ImageRequest.Builder(ctx)
                    .data(uri)
                    .size(400)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build()
            }
            CaptureProtectedImage(
                previewModel,
                name,
                Modifier.fillMaxSize(),
                ContentScale.Crop
            )
            // The Box centers the play icon over the thumbnail, marking video items.
            if (mime.startsWith("video/")) {
                Icon(
                    Icons.Default.PlayArrow,
                    "Video preview",
                    Modifier.size(32.dp),
                    Color.White
                )
            }
        } else {
            // Other types show only a label: "audio/mpeg" gives "Audio", while "application/pdf"
            // or any other type gives "File".
            Text(
                if (mime.startsWith("audio/")) "Audio" else "File",
                style = messageTextStyle(12)
            )
        }
    }
}

@Composable
fun MediaDraftContent(
    message: MessageEntity,
    progress: MediaSendProgress?,
    onRetry: () -> Unit
) {
    // The draft is stored as JSON behind a local-media prefix; unparsable content yields null.
    val draft = remember(message.content) {
        runCatching {
            // removePrefix leaves the string unchanged when the prefix is absent, so bare JSON
            // still parses. Because remember is keyed on the content, parsing runs again only when
            // the content changes.
            Gson().fromJson(message.content.removePrefix("LOCAL_MEDIA::"), MediaSendDraft::class.java)
        }.getOrNull()
    }
    // Drafts that fail to parse or were not sent by this user show only "Attachment", with no
    // previews and no upload status.
    if (draft == null || !message.isSentByMe) {
        Text("Attachment")
        return
    }
    // A safety failure ends rendering early: the failure text and caption appear, but no previews,
    // status line or Retry button.
    if (draft.safetyFailure != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.ErrorOutline, "Media safety check failed", Modifier.size(18.dp), AppColors.accent)
            Text(draft.safetyFailure, color = AppColors.accent, style = messageTextStyle(12))
        }
        if (draft.caption.isNotBlank()) Text(draft.caption, style = messageTextStyle(14))
        return
    }
    // View-once drafts hide their items behind the placeholder, even for the sender.
    if (draft.viewOnce) {
        GhostPlaceholder("Ghost media")
    } else {
        draft.items.forEach { item ->
            if (item.mimeType.startsWith("image/") || item.mimeType.startsWith("video/")) {
                LocalMediaPreview(
                    Uri.parse(item.source),
                    item.mimeType,
                    item.fileName,
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                )
            }
            // Every item shows its file name on one line, while non-visual items get no preview
            // above it.
            Text(item.fileName, maxLines = 1, style = messageTextStyle(11))
        }
        if (draft.caption.isNotBlank()) Text(draft.caption, style = messageTextStyle(14))
    }
    MediaUploadStatus(message, progress, onRetry)
}

@Composable
fun MediaUploadStatus(
    message: MessageEntity,
    progress: MediaSendProgress?,
    onRetry: () -> Unit
) {
    // Statuses other than these four render nothing, so a sent message shows no status line.
    when (message.status) {
        "FAILED", "PREPARATION_INTERRUPTED" -> {
            Text(
                progress?.error ?: "Media was not sent. Retry when connected.",
                color = AppColors.accent,
                style = messageTextStyle(11)
            )
            TextButton(onClick = onRetry) { Text("Retry") }
        }

        "SENDING", "PREPARING" -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.size(16.dp), color = AppColors.accent, strokeWidth = 2.dp)
                Text(
                    progress?.let { "${it.label}${it.fraction?.let { f -> " ${(f * 100).toInt()}%" }.orEmpty()}" } ?: "Preparing…",
                    style = messageTextStyle(11)
                )
            }
        }
    }
}
