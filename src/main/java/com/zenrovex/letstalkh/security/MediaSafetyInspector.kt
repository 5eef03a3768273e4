/*
 * Copies a local content or file Uri into a temp file under the cache's media_quarantine
 * directory, streaming it through MediaFileSafety.scanKnownThreat with a byte limit, and then
 * inspects that copy. Inspection asks MediaFileSafety for an offset, truncates the file there when
 * the offset is below its length, and then checks image bounds or video track formats against
 * dimension and pixel limits. Failures surface as MediaSafetyException, and quarantine deletes its
 * temp file on any exception. The three inspect entry points differ only in which MediaFileSafety
 * check supplies the offset.
 */
package com.zenrovex.letstalkh.security

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import kotlin.io.use

class MediaSafetyInspector(private val context: Context) {
    fun quarantine(uri: Uri, mime: String, name: String, maxBytes: Long): File {
        // Only content: and file: Uris pass, and any other scheme is rejected before a temp file
        // exists.
        if (uri.scheme !in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) {
            throw MediaSafetyException("select a local media file.")
        }
        val tempDir = File(context.cacheDir, "media_quarantine").apply { mkdirs() }
        // Created before the try, so a failure here leaves no temp file behind to delete.
        val tempFile = File.createTempFile("check_", ".bin", tempDir)
        try {
            // Images are capped at 64 MiB of raw bytes regardless of the caller's limit.
            val quarantineLimit =
                if (mime.startsWith("image/")) minOf(maxBytes, 67_108_864L)
                else maxBytes
            (context.contentResolver.openInputStream(uri)
                ?: throw MediaSafetyException("the attachment cannot be read.")).use { input ->
                tempFile.outputStream().use { output ->
                    MediaFileSafety.scanKnownThreat(input, output, quarantineLimit)
                }
            }
            // Runs in the stripping mode, so tempFile may be shortened in place before it is
            // returned.
            inspectQuarantinedCopy(tempFile, mime, name)
            return tempFile
        } catch (e: Exception) {
            // Any exception, not just MediaSafetyException, removes the partial copy and is
            // rethrown unchanged.
            tempFile.delete()
            throw e
        }
    }

    fun inspect(file: File, mime: String, name: String) {
        inspect(file = file, mime = mime, name = name, stripImageTrailingData = false)
    }

    /** Applies the core checks to our private quarantined staging copy. */
    internal fun inspectQuarantinedCopy(file: File, mime: String, name: String) {
        inspect(file = file, mime = mime, name = name, stripImageTrailingData = true)
    }

    internal fun inspectScannedDownload(file: File, mime: String, name: String) {
        inspect(file = file, mime = mime, name = name, stripImageTrailingData = false, scannedDownload = true)
    }

    private fun inspect(
        file: File,
        mime: String,
        name: String,
        stripImageTrailingData: Boolean,
        scannedDownload: Boolean = false,
    ) {
        // stripImageTrailingData wins over scannedDownload when both are set; the truncation below
        // applies in every mode.
        val badRange =
            if (stripImageTrailingData) MediaFileSafety.inspectQuarantinedCopy(file, mime, name)
            else if (scannedDownload) MediaFileSafety.inspectScannedDownload(file, mime, name)
            else MediaFileSafety.inspect(file, mime, name)
        // Example: for a 10,000-byte file and an offset of 9,200, the file is cut to 9,200 bytes;
        // an offset at or past the length leaves it untouched.
        if (badRange < file.length()) {
            RandomAccessFile(file, "rw").use { it.setLength(badRange) }
        }
        if (mime.startsWith("image/")) {
            // Only the header is read; if decoding fails, BitmapFactory reports a width of -1,
            // which validDimensions rejects.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (!validDimensions(bounds.outWidth, bounds.outHeight)) {
                throw MediaSafetyException("the image has invalid dimensions or exceeds the safety pixel limit.")
            }
        } else if (mime.startsWith("video/")) {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.absolutePath)
                inspectVideoTracks(extractor)
            } catch (e: MediaSafetyException) {
                throw e
            } catch (_: Exception) {
                throw MediaSafetyException("the video could not be safely read.")
            } finally {
                // Runs on success and on every failure path, so the extractor is never left
                // unreleased.
                extractor.release()
            }
        }
    }

    companion object {
        /**
         * Returns false instead of throwing; it accepts only non-empty data up to 48,000 bytes
         * whose header gives each side between 1 and 1024.
         */
        fun isSafeThumbnail(bytes: ByteArray): Boolean {
            if (bytes.isEmpty() || bytes.size > 48000) return false
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            return bounds.outWidth in 1..1024 && bounds.outHeight in 1..1024
        }

        internal fun inspectVideoTracks(extractor: MediaExtractor) {
            // Zero tracks or more than 16 are rejected before any format is read.
            if (extractor.trackCount !in 1..16) {
                throw MediaSafetyException("the video has an invalid track count.")
            }
            val formats =
                (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // Tracks without a mime string are ignored; an audio-only file fails because no video
            // track remains, and every video track must pass.
            val videos = formats.filter { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            if (videos.isEmpty() || videos.any { !validDimensions(it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT)) }) {
                throw MediaSafetyException("the video has invalid dimensions or contains no video track.")
            }
        }

        /**
         * Example: 10,000 x 10,000 gives exactly 100,000,000 pixels and passes; 16,384 x 16,384 is
         * within each side's limit but fails the pixel cap.
         */
        private fun validDimensions(width: Int, height: Int): Boolean =
            width in 1..16384 && height in 1..16384 && width.toLong() * height <= 100_000_000L
    }
}
