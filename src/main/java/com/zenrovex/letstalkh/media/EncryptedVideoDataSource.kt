/*
 * Adapts a shared EncryptedVideoSource to the Media3 DataSource interface. Each open sets a read
 * cursor and a byte budget, and reads serve decrypted ranges of the video to the player.
 */
package com.zenrovex.letstalkh.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class EncryptedVideoDataSource(private val source: EncryptedVideoSource) : DataSource {
    private var uri: Uri? = null
    private var position: Long = 0
    private var remaining: Long = 0

    override fun addTransferListener(transferListener: TransferListener) = Unit
    override fun getUri(): Uri? = uri
    override fun open(dataSpec: DataSpec): Long {
        if (dataSpec.position > source.plainSize || source.closed) throw IOException("Invalid video position")
        position = dataSpec.position
        val requested = source.plainSize - position
        // A position equal to plainSize is allowed and yields zero bytes. For example, plainSize
        // 1000 and position 400 give 600 when the length is unset, or 100 when the requested
        // length is 100.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, requested) else requested
        uri = dataSpec.uri
        return remaining
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // A read never goes past the budget set by open; a -1 from readAt at the end is returned
        // as is and leaves the cursor unchanged.
        val read = source.readAt(position, buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (read > 0) { remaining -= read; position += read }
        return read
    }
    /**
     * Only the URI is cleared; the shared source stays open for other data sources from the same
     * factory.
     */
    override fun close() { uri = null }
}
