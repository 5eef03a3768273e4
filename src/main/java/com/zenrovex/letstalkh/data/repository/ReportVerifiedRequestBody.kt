/*
 * Wraps already encoded JSON bytes as a one-shot request body that refuses to write once the
 * preview's expiry time has passed.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.security.MessageReportPreview
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class ReportVerifiedRequestBody(
    private val encoded: ByteArray,
    private val preview: MessageReportPreview
) : RequestBody() {
    override fun contentType() = "application/json".toMediaType()

    override fun contentLength() = encoded.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val expiresAt = preview.expiresAt
        // A null expiry means no limit, and an expiry equal to the current time already counts as
        // expired.
        if (expiresAt != null && expiresAt <= System.currentTimeMillis()) {
            throw IOException("This message expired.")
        }
        sink.write(encoded)
    }

    override fun isOneShot() = true
}
