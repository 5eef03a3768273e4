/*
 * Exports the current chat thread as a plain text file and hands it to the system share sheet. It
 * reads the thread once, keeps only exportable messages in time order, and writes one line per
 * message to a new file under the cache directory on the IO dispatcher. It then starts a chooser
 * that gives the target app read access to the file's content URI.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.ui.ChatViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

suspend fun exportChat(viewModel: ChatViewModel, context: Context, peerName: String) {
    // first() takes a single snapshot of the flow, so messages that arrive later are not exported.
    val messages = viewModel.threadMessages().first().filter(MessagePrivacy::canExport).sortedBy(MessageEntity::timestamp)
    val file = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "chat_exports").apply { mkdirs() }
        val file = File(directory, "chat-${UUID.randomUUID()}.txt")
        file.writeText(buildString {
            append("LetsTalkh · $peerName").append('\n')
            messages.forEach { message ->
                val body = if (message.type == "MEDIA") {
                    // Media content is JSON after the prefix. Any parse failure falls back to the
                    // [Media] placeholder instead of aborting the whole export.
                    val payload = runCatching {
                        Gson().fromJson(
                            message.content.removePrefix("letstalkh-media-v1:"),
                            MediaMessagePayload::class.java
                        )
                    }.getOrNull()
                    if (payload != null) "${payload.caption} [${payload.attachments.joinToString { it.fileName }}]" else "[Media]"
                } else message.content
                // Each line is a timestamp, then "Me" or the peer name, then the body, with
                // (Edited) appended when editedAt is set.
                append(
                    "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(message.timestamp))} " +
                        "${if (message.isSentByMe) "Me" else peerName}: $body${if (message.editedAt != null) " (Edited)" else ""}"
                ).append('\n')
            }
        })
        file
    }
    // The read URI flag lets the chosen app open the cached file through the provider authority.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "com.zenrovex.letstalkh.fileprovider", file)
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Export chat"
        )
    )
}
