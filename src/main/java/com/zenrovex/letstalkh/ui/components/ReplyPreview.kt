/*
 * Builds the short quote shown for a replied-to message, with an optional media kind and first
 * attachment. The extension tests cases in a fixed order: missing or hidden messages, local media
 * placeholders, plain text, which may hold a shared contact, status replies, locations, and then
 * the media JSON payload. Only that payload picks a kind and summary. The first matching case
 * returns.
 */
package com.zenrovex.letstalkh.ui.components

import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.SharedChatContact
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.status.StatusProtocol

data class ReplyPreview(
    val snippet: String,
    val kind: ReplyMediaKind? = null,
    val attachment: MediaAttachmentMetadata? = null
)

fun MessageEntity?.replyPreview(
    now: Long = System.currentTimeMillis()
): ReplyPreview {
    val message = this ?: return ReplyPreview("Original message unavailable")
    /**
     * A message counts as expired when expiresAtTimestamp equals now, not only when it is earlier.
     * && binds tighter than ||, so the timestamp test stays paired.
     */
    if (message.deletedAt != null ||
        MessagePrivacy.isGhost(message.type) ||
        message.type in setOf(
            "EPHEMERAL_REMOVED",
            "EPHEMERAL_CONTROL"
        ) ||
        message.expiresAtTimestamp != null &&
        message.expiresAtTimestamp <= now
    ) {
        return ReplyPreview("Original message unavailable")
    }
    if (message.content.startsWith("LOCAL_MEDIA::")) {
        return ReplyPreview("Attachment")
    }
    /**
     * TEXT content with the media prefix skips this branch and is read as a media payload below.
     */
    if (message.type == "TEXT" &&
        !message.content.startsWith("letstalkh-media-v1:")
    ) {
        // When decode gives null, the raw text is shown.
        val contact = SharedChatContact.decode(message.content)
        return ReplyPreview(
            contact?.let { "Contact \u00B7 ${it.name}" } ?: message.content
        )
    }
    if (message.type == "STATUS_REPLY") {
        return ReplyPreview(
            StatusProtocol.decodeReply(message.content)?.text
                ?: "Status reply unavailable"
        )
    }
    if (message.type == "LOCATION") {
        val location = SharedLocation.decode(message.content)
        return ReplyPreview(
            location?.label?.takeIf { it.isNotBlank() } ?: "Location",
            ReplyMediaKind.LOCATION
        )
    }

    /**
     * Any parse failure or missing prefix gives a null payload. The kind then comes from
     * message.type alone, and the summary is "Attachment" unless the type is IMAGE, VIDEO or
     * AUDIO.
     */
    val payload = runCatching {
        message.content
            .takeIf { it.startsWith("letstalkh-media-v1:") }
            ?.removePrefix("letstalkh-media-v1:")
            ?.let { Gson().fromJson(it, MediaMessagePayload::class.java) }
    }.getOrNull()
    /**
     * View-once media is reported as unavailable, like a deleted message.
     */
    if (payload?.viewOnce == true) {
        return ReplyPreview("Original message unavailable")
    }
    val attachments = payload?.attachments.orEmpty()
    val attachment = attachments.firstOrNull()
    /**
     * Photo is tested before video, then voice. Within each, the attachment kind, mime type or
     * message type can match. For example, kind "file" with mime "video/mp4" becomes VIDEO.
     */
    val kind = when {
        attachment?.kind == "image" ||
            attachment?.mimeType?.startsWith("image/") == true ||
            message.type == "IMAGE" -> ReplyMediaKind.PHOTO

        attachment?.kind == "video" ||
            attachment?.mimeType?.startsWith("video/") == true ||
            message.type == "VIDEO" -> ReplyMediaKind.VIDEO

        attachment?.kind == "audio" ||
            attachment?.mimeType?.startsWith("audio/") == true ||
            message.type == "AUDIO" -> ReplyMediaKind.VOICE

        else -> ReplyMediaKind.FILE
    }
    /**
     * FILE covers everything else: contact attachments read "Contact", others use a non-blank file
     * name or "Attachment".
     */
    val summary = when (kind) {
        ReplyMediaKind.PHOTO -> "Photo"
        ReplyMediaKind.VIDEO -> "Video"
        ReplyMediaKind.VOICE -> "Voice message"
        else -> if (attachment?.kind == "contact") {
            "Contact"
        } else {
            attachment?.fileName?.takeIf { it.isNotBlank() } ?: "Attachment"
        }
    }
    val baseSnippet = payload?.caption?.takeIf { it.isNotBlank() } ?: summary
    /**
     * For example, three images with a blank caption give "Photo · 3 attachments".
     */
    val snippet = if (attachments.size > 1) {
        "$baseSnippet \u00B7 ${attachments.size} attachments"
    } else {
        baseSnippet
    }
    return ReplyPreview(snippet, kind, attachment)
}
