/*
 * Streams a picked attachment from its content URI into an OkHttp upload body, taking its type and
 * length from the attachment's metadata.
 */
package com.zenrovex.letstalkh.data.repository

import android.content.Context
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import java.io.FileNotFoundException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

private class ContentUriRequestBody(
    private val context: Context,
    private val attachment: PendingMediaAttachment,
) : RequestBody() {
    override fun contentType(): MediaType? = attachment.mimeType.toMediaTypeOrNull()
    /**
     * This is the recorded size, not a measured one, so it must equal the bytes the URI yields.
     */
    override fun contentLength(): Long = attachment.sizeBytes

    /**
     * Each call opens a fresh stream, so a repeated write starts from the first byte.
     */
    override fun writeTo(sink: BufferedSink) {
        // A null stream means the provider no longer serves the URI, and this write fails.
        val input = context.contentResolver.openInputStream(attachment.uri)
            ?: throw FileNotFoundException("Selected attachment is no longer available")
        input.use { upstream ->
            upstream.source().use { source -> sink.writeAll(source) }
        }
    }
}
