/*
 * Plays an encrypted video by fetching ciphertext frames on demand, either by HTTP range requests
 * or from a local file, and decrypting only what is read. The constructor derives the frame count
 * and plaintext size from the encrypted size. inspect checks the header, the trailer, the MP4
 * container and the track types. readAt serves plaintext to both MediaExtractor and
 * EncryptedVideoDataSource through a small cache of decrypted blocks. close may run on another
 * thread: it cancels the current request, wipes the cache and zeroes the key and iv, after which
 * reads throw.
 */
package com.zenrovex.letstalkh.media

import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.datasource.DataSource
import com.zenrovex.letstalkh.security.ChunkedMediaCipher
import com.zenrovex.letstalkh.security.MediaFileSafety
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

@OptIn(androidx.media3.common.util.UnstableApi::class)
class EncryptedVideoSource(
    private val client: OkHttpClient,
    private val request: Request,
    private val encryptedSize: Long,
    private val key: ByteArray,
    private val iv: ByteArray,
    // When non-null, frames are read from this local ciphertext file instead of
    // ranged requests.
    private val localCiphertext: File? = null,
) : Closeable {
    /**
     * Checked before every range fetch and every read; only close sets it.
     */
    @Volatile internal var closed = false
        private set
    /**
     * Published so that close can cancel a blocking network read from another thread.
     */
    @Volatile private var requestInFlight: Call? = null
    // Decrypted plaintext cache. Keep no more than three 2 MiB blocks and zero
    // each block on eviction/close.
    private val blocks = LinkedHashMap<Int, ByteArray>(4, 0.75f, true)
    private val frameCount: Int
    internal val plainSize: Long

    init {
        // 8-byte header before the frames and a 20-byte trailer after them.
        val ciphertext = encryptedSize - 28L
        // Example, with W standing for WIRE_FRAME: a ciphertext of 2W + 1000 gives exact 1000, so
        // there are three frames, the last holding 980 plaintext bytes, and plainSize is 2W + 1000
        // - 60. A remainder of 1 to FRAME_OVERHEAD bytes cannot hold a frame and is rejected.
        val exact = ciphertext % WIRE_FRAME
        require(ciphertext > ChunkedMediaCipher.FRAME_OVERHEAD.toLong() &&
            (exact == 0L || exact > ChunkedMediaCipher.FRAME_OVERHEAD.toLong()),
        )
        frameCount = (ciphertext / WIRE_FRAME + if (exact == 0L) 0 else 1).toInt()
        plainSize = ciphertext - frameCount.toLong() * ChunkedMediaCipher.FRAME_OVERHEAD.toLong()
        require(plainSize in 1L..(1L shl 31))
    }

    fun inspect(name: String) {
        // The header is validated first, then the trailer is decrypted as frame number frameCount
        // with an empty plaintext, before any container bytes are read.
        ChunkedMediaCipher.validateHeader(range(0, ChunkedMediaCipher.HEADER_SIZE))
        val last = ByteBuffer.wrap(range(encryptedSize - ChunkedMediaCipher.FRAME_OVERHEAD.toLong(), ChunkedMediaCipher.FRAME_OVERHEAD))
        ChunkedMediaCipher.decryptFrame(last, key, iv, frameCount, 0)
        MediaFileSafety.inspectStreamingMp4(plainSize, name) { offset, bytes ->
            ByteArray(bytes).also { if (readAt(offset, it, 0, bytes) != bytes) throw IOException("Incomplete video container") }
        }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(object : MediaDataSource() {
                override fun getSize(): Long = plainSize
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
                    this@EncryptedVideoSource.readAt(position, buffer, offset, size)
                override fun close() = Unit
            })
            MediaSafetyInspector.inspectVideoTracks(extractor)
            // Every track must be AVC video or AAC audio; any other track fails with the message
            // shown.
            repeat(extractor.trackCount) { index ->
                require(extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) in setOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) { "Video needs complete-file playback" }
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Every DataSource made here shares this source, its cache and its closed state.
     */
    fun factory(): DataSource.Factory = DataSource.Factory { EncryptedVideoDataSource(this) }

    @Synchronized
    internal fun readAt(position: Long, output: ByteArray, offset: Int, length: Int): Int {
        if (closed) throw IOException("Video preview was closed")
        if (length == 0) return 0
        // A read that starts outside the plaintext returns -1, which both callers treat as end of
        // input.
        if (position !in 0 until plainSize) return -1
        var copied = 0
        val wanted = minOf(length.toLong(), plainSize - position).toInt()
        while (copied < wanted) {
            val absolute = position + copied
            // For example, with 2 MiB blocks the absolute position 5 MiB falls in block 2 at block
            // offset 1 MiB; a read that crosses the block end loops on into the next block.
            val block = (absolute / PLAIN_BLOCK).toInt()
            val plain = blocks[block] ?: try {
                loadBlock(block).also {
                    // The map keeps access order, so its first key is the least recently used
                    // block. That block is zeroed and removed before the insert, keeping the cache
                    // at three entries.
                    if (blocks.size == 3) blocks.remove(blocks.keys.first())?.fill(0)
                    blocks[block] = it
                }
            } catch (error: Exception) {
                throw IOException("Video range could not be verified", error)
            }
            val blockOffset = (absolute % PLAIN_BLOCK).toInt()
            val bytes = minOf(wanted - copied, plain.size - blockOffset)
            plain.copyInto(output, offset + copied, blockOffset, blockOffset + bytes)
            copied += bytes
        }
        return copied
    }

    private fun loadBlock(block: Int): ByteArray {
        // For example, block 1 targets frames 8 until 16 and fetches frames 7 until 17 when
        // frameCount is at least 17. All ten frames are decrypted and scanned, so the scan also
        // sees the bytes beside the block edges. Only the eight chunks from frame 8 on are
        // returned.
        val targetStart = block * FRAMES_PER_READ
        val targetEnd = minOf(targetStart + FRAMES_PER_READ, frameCount)
        // Include one neighbouring frame on each side of the target range.
        val firstFrame = maxOf(0, targetStart - 1)
        val endFrame = minOf(frameCount, targetEnd + 1)
        val startOffset = frameOffset(firstFrame)
        val ciphertext = ByteBuffer.wrap(range(startOffset, (frameOffset(endFrame) - startOffset).toInt()))
        var plaintext = ByteArray(
            (minOf(plainSize, endFrame * ChunkedMediaCipher.CHUNK.toLong()) -
                firstFrame * ChunkedMediaCipher.CHUNK.toLong()).toInt(),
        )
        var written = 0
        try {
            for (chunk in firstFrame until endFrame) {
                val plainLength = minOf(
                    ChunkedMediaCipher.CHUNK.toLong(),
                    plainSize - chunk * ChunkedMediaCipher.CHUNK.toLong(),
                ).toInt()
                val plainChunk = ChunkedMediaCipher.decryptFrame(
                    ciphertext,
                    key,
                    iv,
                    chunk,
                    plainLength,
                )
                plainChunk.copyInto(plaintext, written)
                plainChunk.fill(0)
                written += plainLength
            }
            // The decrypted frames must use up the fetched ciphertext exactly.
            check(!ciphertext.hasRemaining())
            MediaFileSafety.scanKnownThreat(ByteArrayInputStream(plaintext))
            val start = (targetStart - firstFrame) * ChunkedMediaCipher.CHUNK
            val end = start + (
                minOf(plainSize, targetEnd * ChunkedMediaCipher.CHUNK.toLong()) -
                    targetStart * ChunkedMediaCipher.CHUNK.toLong()
                ).toInt()
            return plaintext.copyOfRange(start, end)
        } finally {
            // The working buffer, neighbour frames included, is wiped whether decryption and
            // scanning succeed or fail; the returned range is a separate copy.
            plaintext.fill(0)
        }
    }

    /**
     * The end of the last frame is measured back from the end of the file, because that frame may
     * be short.
     */
    private fun frameOffset(frame: Int): Long =
        if (frame == frameCount) {
            encryptedSize - ChunkedMediaCipher.FRAME_OVERHEAD.toLong()
        } else {
            ChunkedMediaCipher.HEADER_SIZE.toLong() + frame.toLong() * WIRE_FRAME
        }

    private fun range(offset: Long, size: Int): ByteArray {
        if (closed) throw IOException("Video preview was closed")
        localCiphertext?.let { file ->
            RandomAccessFile(file, "r").use {
                if (it.length() != encryptedSize) throw IOException("Incorrect local video size")
                it.seek(offset)
                return ByteArray(size).also(it::readFully)
            }
        }
        val first = this.request.newBuilder()
            .header("Range", "bytes=$offset-${offset + size - 1}")
            .header("Accept-Encoding", "identity")
            .build()
        val next = client.newCall(first)
        requestInFlight = next
        try {
            // Checked again after the call is published, so a close that ran just before the
            // assignment still stops this fetch.
            if (closed) throw IOException("Video preview was closed")
            // Only a 206 response is accepted, and it needs the exact Content-Range, a matching
            // Content-Length and no trailing bytes. The identity encoding keeps these byte counts
            // equal to those of the file itself.
            return next.execute().use { response ->
                if (response.code != 206 || response.header("Content-Range") != "bytes $offset-${offset + size - 1}/$encryptedSize") throw IOException("Video range is unavailable")
                val body = response.body ?: throw IOException("Empty video range")
                if (body.contentLength() != size.toLong()) throw IOException("Incorrect video range size")
                DataInputStream(body.byteStream()).use { stream ->
                    ByteArray(size).also { stream.readFully(it); if (stream.read() != -1) throw IOException("Extra video range data") }
                }
            }
        } finally {
            requestInFlight = null
        }
    }

    /**
     * closed is set first so that new reads fail. The cache is then wiped under the same lock that
     * readAt holds, so the wipe waits for any read still running. The key and iv arrays are zeroed
     * in place.
     */
    override fun close() {
        closed = true
        requestInFlight?.cancel()
        synchronized(this) {
            blocks.values.forEach { it.fill(0) }
            blocks.clear()
        }
        key.fill(0)
        iv.fill(0)
    }

    companion object {
        private const val FRAMES_PER_READ = 8

        /**
         * This is FRAMES_PER_READ chunks of 256 KiB, or 2 MiB.
         */
        private const val PLAIN_BLOCK = 2097152
        // 256 KiB plaintext frame plus 20 bytes of per-frame overhead.
        private const val WIRE_FRAME = ChunkedMediaCipher.CHUNK + ChunkedMediaCipher.FRAME_OVERHEAD
        val playbackUri: Uri = Uri.parse("letstalkh-encrypted://video")
    }
}
