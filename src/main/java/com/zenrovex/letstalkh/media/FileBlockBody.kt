/*
 * Supplies an OkHttp request body that streams one byte range of a file in 256 KiB pieces, without
 * loading the range into memory at once.
 */
package com.zenrovex.letstalkh.media

import java.io.File
import java.io.RandomAccessFile
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class FileBlockBody(
    private val file: File,
    private val offset: Long,
    private val length: Long,
) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    override fun contentLength(): Long = length
    override fun writeTo(sink: BufferedSink) {
        // Each call reopens the file and seeks, so repeated writes send the same bytes; readFully
        // throws if the file ends before offset plus length.
        RandomAccessFile(file, "r").use { file ->
            file.seek(offset)
            val buffer = ByteArray(262144)
            var remaining = length
            while (remaining > 0) {
                val read = minOf(remaining, buffer.size.toLong()).toInt()
                file.readFully(buffer, 0, read)
                sink.write(buffer, 0, read)
                remaining -= read
            }
        }
    }
}
