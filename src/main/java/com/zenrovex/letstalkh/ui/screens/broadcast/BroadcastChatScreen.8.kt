package com.zenrovex.letstalkh.ui.screens.broadcast

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.ui.DecryptedImage
import com.zenrovex.letstalkh.ui.VoiceMessageBubble
import com.zenrovex.letstalkh.ui.components.ChatMessageFrame
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.LinkedMessageText
import com.zenrovex.letstalkh.ui.components.MediaDraftContent
import com.zenrovex.letstalkh.ui.components.SharedLocationBubble
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.io.File
import kotlinx.coroutines.launch

// Bubble for a single broadcast message: its content or attachments, and a footer with the send status.
@Composable
private fun BroadcastBubble(
    entity: MessageEntity,
    progress: MediaSendProgress?,
    onAttachmentAction: (MediaAttachmentMetadata, Context) -> File,
    onVoiceAction: (String, String) -> Unit,
    onFileClick: (MediaAttachmentMetadata) -> Unit,
    playback: ChatVoicePlayback?,
    onMediaAction: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decoding is keyed on the content, so it reruns only when the content changes. A null result
    // means the content is not a media payload and falls through to plain text.
    val payload = remember(entity.content) { MediaMessagePayload.decode(entity.content) }
    ChatMessageFrame(
        footer = {
            if (entity.status in setOf("FAILED", "PREPARATION_INTERRUPTED")) {
                // Failed and interrupted messages share the retry path with the draft's own media
                // action.
                TextButton(onClick = onMediaAction) { Text("Retry") }
            } else if (entity.status in setOf("SENDING", "PREPARING")) {
                // The generic label covers the window before any progress has been reported.
                Text(
                    progress?.label ?: "Sending to recipients\u2026",
                    color = AppColors.muted,
                    style = messageTextStyle(10),
                )
            }
        },
    ) {
        when {
            // Drafts are checked first, because their content is a local marker rather than a
            // location or an encoded payload.
            entity.content.startsWith("LOCAL_MEDIA::") -> MediaDraftContent(entity, progress, onMediaAction)
            // Location content that fails to decode renders nothing.
            entity.type == "LOCATION" -> SharedLocation.decode(entity.content)?.let { SharedLocationBubble(it, true) {} }
            payload != null -> payload.attachments.forEach { metadata ->
                when {
                    // Playback is passed only for exportable, non-expiring messages; otherwise the
                    // bubble gets null.
                    metadata.kind == "audio" || metadata.mimeType.startsWith("audio/") -> VoiceMessageBubble(
                        metadata,
                        onAttachmentAction,
                        playback.takeIf { MessagePrivacy.canExport(entity) && entity.expiresAtTimestamp == null },
                        entity.messageId,
                        onVoiceAction
                    )
                    // The whole box handles taps, so the image's own open affordance is turned
                    // off.
                    metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/") -> Box(
                        modifier = Modifier.fillMaxWidth().clickable { onFileClick(metadata) },
                        contentAlignment = Alignment.TopStart
                    ) { DecryptedImage(metadata, onAttachmentAction, showOpenAffordance = false) }
                    else -> TextButton(onClick = { scope.launch { onAttachmentAction(metadata, context); Toast.makeText(context, "Saved ${metadata.fileName}", Toast.LENGTH_SHORT).show() } }) {
                        Icon(Icons.Default.Description, null)
                        Text(metadata.fileName, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                metadata.caption?.takeIf { it.isNotBlank() }?.let { LinkedMessageText(it, messageTextStyle(15), AppColors.text) }
            }.also {
                // The message-level caption shows only when the first attachment has no caption
                // field at all. With no attachments, it always shows if non-blank.
                if (payload.attachments.firstOrNull()?.caption == null && payload.caption.isNotBlank()) {
                    LinkedMessageText(payload.caption, messageTextStyle(15), AppColors.text)
                }
            }
            else -> LinkedMessageText(entity.content, messageTextStyle(15), AppColors.text)
        }
    }
}
