/*
 * Rewraps a QuickTime or .mov video that holds one H.264 track, and at most one AAC track, into an
 * MP4 file without re-encoding, on API 28 and later. candidate screens by API level, type and free
 * disk space. packageVideo copies each sample through samples(), which also hashes every track. It
 * then reopens the output, compares track formats with sameFormat and compares the hashes, and
 * returns the temp file only when everything matches. checkpoint runs before each sample; a
 * CancellationException it throws is passed on to the caller after cleanup.
 */
package com.zenrovex.letstalkh.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.CancellationException

object LosslessVideoPackaging {
    /**
     * Needs usable space above twice the source size plus 128 MiB, so a 100 MiB file needs more
     * than 328 MiB free; a missing parent directory counts as zero.
     */
    fun candidate(file: File, name: String, mime: String): Boolean =
        Build.VERSION.SDK_INT >= 28 &&
                (mime == "video/quicktime" || mime.startsWith("video/") && name.endsWith(".mov", true)) &&
                (file.parentFile?.usableSpace ?: 0L) > file.length() * 2L + 128L * 1024L * 1024L

    fun packageVideo(
        source: File,
        maxBytes: Long,
        inspector: MediaSafetyInspector,
        checkpoint: () -> Unit
    ): File? {
        if (Build.VERSION.SDK_INT < 28) return null
        val extractor = MediaExtractor()
        var output: File? = null
        try {
            extractor.setDataSource(source.absolutePath)
            if (extractor.trackCount !in 1..2) { extractor.release(); return null }
            val formats = List(extractor.trackCount, extractor::getTrackFormat)
            val mimes = formats.map { it.getString(MediaFormat.KEY_MIME) }
            // Accepts exactly one AVC track plus at most one AAC track, so two AVC tracks, or AVC
            // with a subtitle track, are rejected.
            if (mimes.count { it == "video/avc" } != 1 ||
                mimes.any { it != "video/avc" && it != "audio/mp4a-latm" }
            ) { extractor.release(); return null }
            output = File.createTempFile("packaged_", ".mp4", source.parentFile)
            val mp4 = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val before = try {
                val video = formats[mimes.indexOf("video/avc")]
                mp4.setOrientationHint(intOrNull(video, MediaFormat.KEY_ROTATION) ?: 0)
                // Tracks are added in extractor order, so muxer indices equal extractor indices;
                // samples() relies on this when it writes with the extractor's index.
                formats.forEach(mp4::addTrack)
                mp4.start()
                // The source hashes are taken during the copy; stop runs only after every sample
                // is written.
                samples(extractor, mp4, checkpoint).also { mp4.stop() }
            } finally {
                mp4.release()
            }
            // An empty output, or one larger than maxBytes, is discarded.
            if (output.length() !in 1L..maxBytes) { extractor.release(); output.delete(); return null }
            inspector.inspect(output, "video/mp4", "video.mp4")
            // Re-read the packaged file: track formats and per-track sample hashes must match the source.
            val verifier = MediaExtractor()
            val verified = try {
                verifier.setDataSource(output.absolutePath)
                verifier.trackCount == formats.size && formats.indices.all { sameFormat(formats[it], verifier.getTrackFormat(it)) } &&
                        samples(verifier, null, checkpoint).let { after ->
                            before.indices.all { Arrays.equals(before[it], after[it]) }
                        }
            } finally { verifier.release() }
            extractor.release()
            if (verified) return output
            output.delete()
            return null
        } catch (cancelled: CancellationException) {
            extractor.release(); output?.delete(); throw cancelled
        } catch (ignored: Exception) {
            extractor.release(); output?.delete(); return null
        } catch (failure: Throwable) {
            extractor.release(); output?.delete(); throw failure
        }
    }

    // Hashes every sample (timestamp, size, flags and payload) per track, copying it to the muxer when one is given.
    private fun samples(
        extractor: MediaExtractor,
        muxer: MediaMuxer?,
        checkpoint: () -> Unit
    ): List<ByteArray> {
        val digests = List(extractor.trackCount) { MessageDigest.getInstance("SHA-256") }
        // Selecting every track makes samples arrive interleaved in file order, each tagged by
        // sampleTrackIndex.
        for (track in 0 until extractor.trackCount) extractor.selectTrack(track)
        val header = ByteBuffer.allocate(16)
        val info = MediaCodec.BufferInfo()
        var payload = ByteBuffer.allocate(256 * 1024)
        while (extractor.sampleTrackIndex >= 0) {
            checkpoint()
            val track = extractor.sampleTrackIndex
            val size = extractor.sampleSize
            val timestamp = extractor.sampleTime
            val flags = extractor.sampleFlags
            // A failed check throws IllegalStateException, which packageVideo turns into null;
            // only the key-frame flag may be set.
            check(size in 1..(16 * 1024 * 1024) && timestamp >= 0 && flags and
                    MediaCodec.BUFFER_FLAG_KEY_FRAME.inv() == 0)
            val bytes = size.toInt()
            // The buffer grows to fit the largest sample and is never shrunk.
            if (payload.capacity() < bytes) payload = ByteBuffer.allocate(bytes)
            payload.clear()
            check(extractor.readSampleData(payload, 0) == bytes)
            payload.position(0)
            payload.limit(bytes)
            header.clear()
            // The 16-byte header is an 8-byte timestamp, a 4-byte size and 4-byte flags, so a
            // retimed or reflagged sample changes the hash.
            header.putLong(timestamp).putInt(bytes).putInt(flags)
            digests[track].update(header.array())
            // The digest consumes a duplicate, so payload keeps its position and limit for
            // writeSampleData.
            digests[track].update(payload.duplicate())
            muxer?.let {
                info.set(0, bytes, timestamp, flags)
                it.writeSampleData(track, payload, info)
            }
            extractor.advance()
        }
        return digests.map(MessageDigest::digest)
    }

    private fun sameFormat(before: MediaFormat, after: MediaFormat): Boolean {
        if (before.getString(MediaFormat.KEY_MIME) != after.getString(MediaFormat.KEY_MIME)) return false
        listOf(
            MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT, MediaFormat.KEY_SAMPLE_RATE,
            MediaFormat.KEY_CHANNEL_COUNT
        ).forEach { if (intOrNull(before, it) != intOrNull(after, it)) return false }
        val beforeRotation = intOrNull(before, MediaFormat.KEY_ROTATION) ?: 0
        val afterRotation = intOrNull(after, MediaFormat.KEY_ROTATION) ?: 0
        if (beforeRotation != afterRotation || duration(before) != duration(after)) return false
        for (index in 0..2)
            // ByteBuffer equality compares the remaining bytes, and a key missing from both
            // formats gives null on both sides, which counts as equal.
            if (before.getByteBuffer("csd-$index") != after.getByteBuffer("csd-$index")) return false
        return true
    }

    private fun intOrNull(format: MediaFormat, key: String): Int? =
        if (format.containsKey(key)) format.getInteger(key) else null

    private fun duration(format: MediaFormat): Long? =
        if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION)
        else null
}
