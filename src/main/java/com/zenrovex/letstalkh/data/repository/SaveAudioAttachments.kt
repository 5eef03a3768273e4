/*
 * Parses a media message payload and passes each audio attachment to saveMediaToDownloads.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MediaMessagePayload

private suspend fun ChatRepository.saveAudioAttachments(actualMessage: String) {
    // A parse failure or null result gives an empty list, so nothing is saved; an attachment
    // counts as audio by kind or by an audio/ MIME type.
    val audioAttachments = runCatching {
        gson.fromJson(actualMessage.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
    }.getOrNull()?.attachments.orEmpty().filter { it.kind == "audio" || it.mimeType.startsWith("audio/") }
    audioAttachments.forEach { attachment ->
        saveMediaToDownloads(attachment)
    }
}
