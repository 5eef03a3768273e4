/*
 * Reads, lists and rewrites per-attachment captions in media message content, which is a fixed
 * prefix followed by JSON. Each public method first runs the same payload check, so view-once,
 * disappearing, expiring or non-exportable messages yield nothing.
 */
package com.zenrovex.letstalkh.data

import com.google.gson.Gson
import com.zenrovex.letstalkh.media.DocumentOpener

object MediaCaptionEdit {
    private val gson = Gson()

    // Only exportable, non-ephemeral media messages have editable captions.
    private fun payload(message: MessageEntity): MediaMessagePayload? =
        if (message.type != "MEDIA" || !MessagePrivacy.canExport(message) || !message.content.startsWith("letstalkh-media-v1:")) null
        else runCatching { gson.fromJson(message.content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java) }.getOrNull()
            ?.takeIf { !it.viewOnce && it.disappearAfterMs == null && it.expiresAtTimestamp == null }

    /**
     * An attachment is editable if its MIME type is image or video, its kind is gallery or camera,
     * it already has a caption, or it is first while the message caption is non-blank.
     */
    private fun editableIndices(payload: MediaMessagePayload): List<Int> =
        (payload.attachments.orEmpty()).mapIndexedNotNull { index, item ->
            val mime = runCatching { DocumentOpener.mimeType(item.fileName ?: "", item.mimeType) }.getOrDefault(item.mimeType ?: "")
            if (mime.startsWith("image/") || mime.startsWith("video/") || item.kind in setOf("gallery", "camera") || item.caption != null ||
                (index == 0 && payload.caption?.isNotBlank() == true)
            ) index else null
        }

    fun items(message: MessageEntity): Map<Int, String> =
        payload(message)?.let { payload -> editableIndices(payload).associateWith(payload::captionAt) }.orEmpty()

    fun copyText(message: MessageEntity): String? {
        val payload = payload(message) ?: return null
        // The message caption is used only when there are no attachments; blank captions are
        // dropped.
        return (payload.attachments.orEmpty().indices.map(payload::captionAt).ifEmpty { listOf(payload.caption.orEmpty()) })
            .filter(String::isNotBlank).joinToString("\n").ifEmpty { null }
    }

    fun replace(message: MessageEntity, changes: List<AttachmentCaption>): String? {
        val payload = payload(message) ?: return null
        val allowed = editableIndices(payload)
        // Any non-editable index rejects the whole edit; with allowed [0, 2], a change for index 1
        // returns null.
        if (changes.isEmpty() || changes.size > allowed.size || changes.any { it.index !in allowed }) return null
        val values = changes.associate { it.index to it.text }
        // A repeated index collapses in the map and refuses the edit.
        if (values.size != changes.size) return null
        // Index 0 also sets the message-level caption.
        val caption = values[0] ?: payload.caption
        return "letstalkh-media-v1:" + gson.toJson(payload.copy(caption = caption, attachments = payload.attachments.mapIndexed { index, item ->
            item.copy(caption = values[index] ?: item.caption)
        }))
    }
}
