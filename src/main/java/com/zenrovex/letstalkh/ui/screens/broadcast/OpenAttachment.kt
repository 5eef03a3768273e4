/*
 * Decrypts an attachment to a Uri and opens it; any failure, including a null Uri, is shown as a
 * long toast.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.media.DocumentOpener

internal suspend fun openAttachment(
    decrypt: suspend (MediaAttachmentMetadata) -> Uri?,
    attachment: MediaAttachmentMetadata,
    context: Context
) {
    runCatching {
        val uri = decrypt(attachment) ?: error("Could not load file")
        DocumentOpener.open(context, uri, attachment.fileName, attachment.mimeType)
    }.onFailure {
        // Generic retry text covers failures that carry no message.
        Toast.makeText(context, it.message ?: "Could not open this file. Please retry.", Toast.LENGTH_LONG).show()
    }
}
