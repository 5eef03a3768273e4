/*
 * Opens an attachment in an external app. It resolves the decrypted media Uri through the view
 * model and passes it to DocumentOpener with the file name and MIME type. Any failure is shown as
 * a long toast instead of being thrown to the caller.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.widget.Toast
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.media.DocumentOpener
import kotlin.coroutines.cancellation.CancellationException

suspend fun openChatBubbleAttachment(
    model: ChatViewModel,
    metadata: MediaAttachmentMetadata,
    context: Context,
) {
        // Every throwable except cancellation, including a null uri caught by checkNotNull, becomes
        // a failure shown as a toast.
        val result = try {
            val uri = model.getDecryptedMediaUri(metadata)
            checkNotNull(uri) { "Could not open attachment." }
            DocumentOpener.open(context, uri, metadata.fileName, metadata.mimeType)
            Result.success(Unit)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, because the broader
            // Throwable catch below would otherwise swallow it.
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        val exception = result.exceptionOrNull()
        if (exception != null) {
            // A failure without a message falls back to the generic text, so every failure still
            // produces a visible toast.
            Toast.makeText(context, exception.message ?: "No app can open this attachment.", Toast.LENGTH_LONG).show()
        }
}
