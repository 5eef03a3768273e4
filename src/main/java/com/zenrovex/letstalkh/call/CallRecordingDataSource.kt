/*
 * Lets a Media3 player read a call recording from a file URI through the stream that
 * EncryptedCallRecordingStore opens. Open reaches the requested position, read honours the
 * requested length, and close releases the stream; read needs a prior open.
 */
package com.zenrovex.letstalkh.call

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.File
import java.io.InputStream

@OptIn(UnstableApi::class)
class CallRecordingDataSource(private val context: Context) : BaseDataSource(false) {
    private var uri: Uri? = null
    private var input: InputStream? = null
    private var remaining = C.LENGTH_UNSET.toLong()

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        require(dataSpec.uri.scheme == ContentResolver.SCHEME_FILE)
        val opened = EncryptedCallRecordingStore.open(
            context,
            File(checkNotNull(dataSpec.uri.path)),
        )
        try {
            // Reaches the start position by reading and discarding chunks; if the stream ends
            // first, it is closed before EOFException propagates.
            var toSkip = dataSpec.position
            val scratch = ByteArray(DEFAULT_BUFFER_SIZE)
            while (toSkip > 0) {
                val skipped = opened.read(scratch, 0, minOf(scratch.size.toLong(), toSkip).toInt())
                if (skipped < 0) throw EOFException()
                toSkip -= skipped
            }
        } catch (e: Exception) {
            opened.close()
            throw e
        }
        input = opened
        uri = dataSpec.uri
        remaining = dataSpec.length
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // For an unset length, reads run until the stream ends; otherwise 100 bytes left and 4,096
        // requested reads 100.
        val requested = if (remaining == C.LENGTH_UNSET.toLong()) {
            readLength
        } else {
            minOf(readLength.toLong(), remaining).toInt()
        }
        val count = checkNotNull(input).read(buffer, offset, requested)
        if (count < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri
    override fun close() {
        val opened = input ?: return
        input = null
        uri = null
        // transferEnded runs even if closing the stream throws.
        try {
            opened.close()
        } finally {
            transferEnded()
        }
    }
}
