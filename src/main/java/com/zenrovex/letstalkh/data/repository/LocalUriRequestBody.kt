/*
 * Streams the bytes behind a content Uri into an OkHttp request body, opening them through the
 * context's content resolver only when the body is written.
 */
package com.zenrovex.letstalkh.data.repository

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.FileNotFoundException

internal class LocalUriRequestBody(
    private val context: Context,
    private val uri: Uri,
    private val mimeType: String
) : RequestBody() {
    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        // Each write opens a fresh stream; a null stream from the resolver fails the request with
        // FileNotFoundException.
        context.contentResolver.openInputStream(uri)?.use { input ->
            input.source().use { source -> sink.writeAll(source) }
        } ?: throw FileNotFoundException("Profile image is no longer available")
    }
}
