/*
 * Parses and queries a media message's body: decode turns prefixed JSON content into a payload,
 * and the two helpers read its attachments and expiry settings.
 */
package com.zenrovex.letstalkh.data

data class MediaMessagePayload(
    val version: Int = 1,
    val caption: String = "",
    val attachments: List<MediaAttachmentMetadata> = emptyList(),
    val replyToId: String? = null,
    val forwardedFrom: String? = null,
    val disappearAfterMs: Long? = null,
    val expiresAtTimestamp: Long? = null,
    val viewOnce: Boolean = false,
    val groupReceiptVersion: Int = 0
) {
    /**
     * An attachment's own caption wins; the shared caption only fills index 0, so index 1 without
     * its own caption yields an empty string.
     */
    fun captionAt(index: Int): String =
        attachments.getOrNull(index)?.caption ?: caption.takeIf { index == 0 }.orEmpty()

    /**
     * Returns the first audio attachment, but null whenever the message is view-once, disappearing
     * or has an expiry timestamp.
     */
    fun voiceAttachmentForTranscription(): MediaAttachmentMetadata? =
        attachments.firstOrNull {
            it.kind == "audio" || it.mimeType?.startsWith("audio/") == true
        }?.takeIf { !viewOnce && disappearAfterMs == null && expiresAtTimestamp == null }

    companion object {
        /** The payload of a media message's content ("letstalkh-media-v1:" and its JSON), or null. */
        fun decode(content: String): MediaMessagePayload? = runCatching {
            // Content without the prefix, or JSON that fails to parse, yields null instead of
            // throwing.
            content.takeIf { it.startsWith("letstalkh-media-v1:") }
                ?.let { com.google.gson.Gson().fromJson(it.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java) }
        }.getOrNull()
    }
}
