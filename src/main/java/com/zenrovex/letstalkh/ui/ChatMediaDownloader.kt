/*
 * Saves the media of the given messages to downloads and reports how many attachments were saved.
 * Each message is fetched, checked for export permission and the media prefix, and its JSON
 * payload is parsed. A message that fails any of these steps is skipped without error.
 */
package com.zenrovex.letstalkh.ui

import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessagePrivacy
import kotlin.coroutines.cancellation.CancellationException

internal class ChatMediaDownloader(
    private val messageIds: List<String>,
    private val onResult: (Int) -> Unit,
    private val viewModel: ChatViewModel,
) {
    suspend fun invoke() {
        // Counts saved attachments, not messages: one message with three saved attachments adds
        // three.
        var count = 0
        messageIds.forEach { messageId ->
            val msg = viewModel.repository.getMessageById(messageId) ?: return@forEach
            if (!MessagePrivacy.canExport(msg)) return@forEach
            // Media messages carry a JSON payload after this prefix
            if (!msg.content.startsWith("letstalkh-media-v1:")) return@forEach
            val payload = try {
                Gson()
                    .fromJson(msg.content.removePrefix("letstalkh-media-v1:"), MediaMessagePayload::class.java)
            } catch (e: Exception) {
                return@forEach
            }
            try {
                for (metadata in payload.attachments) {
                    if (viewModel.repository.saveMediaToDownloads(metadata)) {
                        count++
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed attachment skips the rest of this message
            }
        }
        // Called once on completion, with zero when nothing was saved.
        onResult(count)
    }
}
