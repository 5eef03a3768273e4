/*
 * Validates attachment files before they are shared as media. Every entry point funnels into the
 * private inspect. It rejects executable names and headers, optionally scans all bytes for the
 * EICAR test signature, then checks image or video structure by format, returning where the image
 * structure ends (or the full size for non-images). Each failure goes through reject, which throws
 * MediaSafetyException, so callers get either a Long or an exception. scanningOutput and
 * scanKnownThreat search streams for the same signature, carrying a tail across writes or reads,
 * and inspectStreamingMp4 reuses the ISO box walk through a caller-supplied reader.
 */
package com.zenrovex.letstalkh.security

import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.zip.CRC32

internal object MediaFileSafety {
    /**
     * Compared with the lowercased text after the last dot of the name; the set covers script and
     * markup types as well as binaries.
     */
    private val executableExtensions = setOf(
        "exe", "dll", "com", "scr", "msi", "bat", "cmd", "ps1", "vbs", "js", "jse",
        "jar", "apk", "dex", "sh", "html", "htm", "svg"
    )
    /**
     * Encoded as US-ASCII so it can be compared byte for byte with file data; its size also fixes
     * how many bytes both stream scanners carry over.
     */
    private val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
        .toByteArray(Charsets.US_ASCII)

    /**
     * Full inspection including the signature scan; data after an image's normal ending is
     * rejected unless the caller opts in.
     */
    fun inspect(file: File, mime: String, name: String, allowImageTrailingData: Boolean = false): Long =
        inspect(file, mime, name, allowImageTrailingData, scanThreats = true)

    /**
     * Skips the signature scan and tolerates bytes after the image, returning the structural end
     * so the caller can tell where the image stops.
     */
    internal fun inspectQuarantinedCopy(file: File, mime: String, name: String): Long =
        inspect(file, mime, name, allowImageTrailingData = true, scanThreats = false)

    /**
     * Skips the signature scan but still rejects trailing image data.
     */
    internal fun inspectScannedDownload(file: File, mime: String, name: String): Long =
        inspect(file, mime, name, allowImageTrailingData = false, scanThreats = false)

    // Scans every byte written through the returned stream for the EICAR test signature,
    // keeping the last bytes of each write so a signature split across writes is still found.
    internal fun scanningOutput(output: OutputStream): OutputStream {
        // Holds up to eicar.size - 1 earlier bytes, oldest first; kept says how many are valid.
        val tail = ByteArray(eicar.size - 1)
        var kept = 0
        // Negative indexes reach back into the tail: with kept = 5, index -5 is tail[0] and -1 is
        // tail[4]; other indexes read the current write.
        fun byteAt(bytes: ByteArray, offset: Int, index: Int): Byte =
            if (index < 0) tail[kept + index] else bytes[offset + index]
        return object : FilterOutputStream(output) {
            override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                val end = offset + length
                // Candidate starts run from the oldest kept byte to the last spot where the whole
                // signature fits, so when kept + length is shorter than the signature nothing is
                // tested and the bytes only accumulate.
                for (position in -kept..(length - eicar.size)) {
                    if (byteAt(bytes, offset, position) == eicar[0] &&
                        eicar.indices.all { byteAt(bytes, offset, position + it) == eicar[it] }
                    ) reject("a known malware test signature was detected.")
                }
                // A write at least as long as the tail replaces it with that write's last
                // tail.size bytes.
                if (length >= tail.size) {
                    bytes.copyInto(tail, 0, end - tail.size, end)
                    kept = tail.size
                } else if (length > 0) {
                    // Otherwise the newest old bytes that still fit are kept: with tail.size = 10,
                    // kept = 8 and length = 4, retained = 6, old bytes 2..7 move to the front, the
                    // 4 new bytes follow, and kept becomes 10.
                    val retained = minOf(kept, tail.size - length)
                    tail.copyInto(tail, 0, kept - retained, kept)
                    bytes.copyInto(tail, retained, offset, end)
                    kept = retained + length
                }
                // Forwarded only after the check, so a write that completes a signature never
                // reaches the underlying stream.
                out.write(bytes, offset, length)
            }
        }
    }

    private fun inspect(
        file: File,
        mime: String,
        name: String,
        allowImageTrailingData: Boolean,
        scanThreats: Boolean
    ): Long {
        val size = file.length()
        // Also covers a missing file, for which File.length returns 0.
        if (size <= 0) reject("the attachment is empty or unreadable.")

        // One read of at most 64 bytes; a short or failed read gives a shorter or empty header, so
        // later starts and text checks just fail to match.
        val header = file.inputStream().use { input ->
            ByteArray(64).let { it.copyOf(input.read(it).coerceAtLeast(0)) }
        }
        val extension = inspectHeader(header, name)
        if (scanThreats) {
            // A fresh stream so the scan starts at the first byte.
            file.inputStream().use { scanKnownThreat(it) }
        }

        // Either the MIME type or the extension marks an image, so a mislabelled file still gets
        // structural checks.
        val isImage = mime.startsWith("image/", true) || extension in setOf(
            "jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "avif"
        )
        val isVideo = mime.startsWith("video/", true) || extension in setOf(
            "mp4", "mov", "m4v", "3gp", "webm", "mkv"
        )
        if (isImage && size > MAX_IMAGE_BYTES) {
            reject("this image exceeds the 64 MB safety limit.")
        }

        // The format is chosen from the header bytes, not from MIME type or extension; an image
        // matching none is rejected.
        val structuralEnd = if (isImage) {
            when {
                header.starts(0xFF, 0xD8, 0xFF) -> inspectJpeg(file)
                header.starts(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> inspectPng(file)
                header.text(0, 4) == "RIFF" && header.text(8, 4) == "WEBP" -> inspectWebp(file)
                header.text(0, 6) in setOf("GIF87a", "GIF89a") -> {
                    // Only the final byte of a GIF is checked, so its structural end is the full
                    // size.
                    RandomAccessFile(file, "r").use {
                        it.seek(size - 1)
                        if (it.readUnsignedByte() != 0x3B) reject("the GIF is incomplete or has an invalid ending.")
                    }
                    size
                }
                header.text(4, 4) == "ftyp" &&
                    header.text(8, 4) in setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1", "avif", "avis") -> inspectIso(file, false).let { size }
                else -> reject("the file is not a supported image. Its contents do not match an image format.")
            }
        } else {
            size
        }
        // For non-images structuralEnd equals size, so this only fires for JPEG, PNG or WebP data
        // followed by extra bytes.
        if (structuralEnd < size && !allowImageTrailingData) {
            reject("the image contains data after its normal ending.")
        }

        if (isVideo) {
            // ISO containers get the full box walk; other videos need only the accepted header
            // bytes and more than 32 bytes.
            if (header.text(4, 4) == "ftyp") inspectIso(file, true)
            else if (!header.starts(0x1A, 0x45, 0xDF, 0xA3) || size <= 32) reject("the file is not a supported video container.")
        }
        return structuralEnd
    }

    /**
     * Checks an MP4 whose bytes are fetched on demand by readAt(offset, count), with no file and
     * no signature scan; the box walk stops after 128 boxes.
     */
    internal fun inspectStreamingMp4(length: Long, name: String, readAt: (Long, Int) -> ByteArray) {
        val header = readAt(0, minOf(64L, length).toInt())
        inspectHeader(header, name)
        if (header.text(4, 4) != "ftyp") reject("the file is not a supported video container.")
        inspectIso(length, true, 128, readAt)
    }

    /**
     * Walks JPEG segments in order and returns the bytes consumed through the end marker, which
     * becomes the structural end.
     */
    private fun inspectJpeg(file: File): Long {
        var decoded = 0L
        file.inputStream().buffered().use { input ->
            fun read(): Int = input.read().also { if (it < 0) reject("the JPEG is incomplete or damaged. Please select another copy.") }
                .also { decoded += 1 }
            fun skip(length: Int) {
                var remaining = length.toLong()
                // A segment reaching past the file is rejected up front; when skip makes no
                // progress one byte is read instead, so the loop cannot stall.
                if (remaining > file.length() - decoded) reject("the JPEG has an incomplete segment.")
                while (remaining > 0) {
                    val skipped = input.skip(remaining)
                    if (skipped == 0L) read().also { remaining-- }
                    else {
                        decoded += skipped
                        remaining -= skipped
                    }
                }
            }
            if (read() != 0xFF || read() != 0xD8) reject("the JPEG header is invalid.")
            var seenFrame = false
            var seenScan = false
            // Inside entropy-coded data, bytes are skipped until the next marker.
            var afterScan = false
            while (decoded < file.length()) {
                if (afterScan) {
                    while (read() != 0xFF) Unit
                } else if (read() != 0xFF) {
                    reject("the JPEG has an invalid segment marker.")
                }
                var marker = read()
                // Repeated 0xFF fill bytes before a marker are passed over.
                while (marker == 0xFF) marker = read()
                // Inside scan data, 0xFF followed by 0 or a restart marker is not a segment, so
                // the search for the next marker continues.
                if (afterScan && (marker == 0 || marker in 0xD0..0xD7)) continue
                if (marker == 0xD9) {
                    if (!seenFrame || !seenScan) reject("the JPEG contains no complete image.")
                    return decoded
                }
                // Marker 0x01 has no length field and is passed over.
                if (marker == 0x01) continue
                if (marker < 0xC0 || marker == 0xD8 || marker in 0xD0..0xD7) {
                    reject("the JPEG has an invalid segment marker.")
                }
                // Big-endian length that counts its own two bytes, hence the minimum of 2 and the
                // skip of length - 2.
                val length = (read() shl 8) or read()
                if (length < 2) reject("the JPEG has an invalid segment length.")
                if (marker in 0xC0..0xCF && marker !in setOf(0xC4, 0xC8, 0xCC)) {
                    if (length < 11) reject("the JPEG frame header is incomplete.")
                    seenFrame = true
                }
                if (marker == 0xDA) {
                    if (!seenFrame || length < 8) reject("the JPEG scan header is incomplete.")
                    seenScan = true
                }
                skip(length - 2)
                // Scan data follows a scan header; afterScan survives a 0xDC segment and clears
                // after any other.
                afterScan = marker == 0xDA || (afterScan && marker == 0xDC)
            }
            // Reached when the bytes run out before an end marker.
            reject("the JPEG is incomplete or damaged. Please select another copy.")
        }
    }

    /**
     * Reads to end of stream, rejecting on the signature, on a zero-byte read, or when more than
     * limit bytes arrive; fresh bytes are copied to snapshot if one is given.
     */
    internal fun scanKnownThreat(input: InputStream, snapshot: OutputStream? = null, limit: Long = Long.MAX_VALUE) {
        // Room for the carried-over tail plus a 256 KiB read.
        val buffer = ByteArray(eicar.size + 256 * 1024)
        var pending = 0
        var remaining = limit
        while (true) {
            val read = input.read(buffer, pending, buffer.size - pending)
            if (read < 0) break
            if (read == 0) reject("the attachment could not be read.")
            val offered = read.toLong()
            // A read that would pass limit is rejected before its bytes reach snapshot.
            if (offered > remaining) reject("the attachment exceeds the safety size limit.")
            val bytes = pending + read
            for (index in 0..(bytes - eicar.size)) {
                if (buffer[index] == eicar[0] && eicar.indices.all { buffer[index + it] == eicar[it] }) {
                    reject("a known malware test signature was detected.")
                }
            }
            // Only fresh bytes are written, since the carried prefix went out on the previous
            // pass.
            snapshot?.write(buffer, pending, read)
            remaining -= offered
            // Carry the last bytes over so a signature split between reads is still found.
            pending = minOf(eicar.size - 1, bytes)
            buffer.copyInto(buffer, 0, bytes - pending, bytes)
        }
    }

    /**
     * Walks PNG chunks after the 8-byte signature, checking each CRC over type and data, and
     * returns the offset just past the IEND chunk.
     */
    private fun inspectPng(file: File): Long = RandomAccessFile(file, "r").use { raf ->
        raf.seek(8)
        val copy = ByteArray(64 * 1024)
        var count = 0
        var terminated = false
        var end = -1L
        while (end < 0) {
            // Each chunk needs 12 bytes for length, type and CRC; the 50,000 cap bounds the loop.
            if (raf.filePointer + 12 > raf.length() || ++ count > 50_000) reject("the PNG is incomplete.")
            // Unsigned 32-bit length, masked so values above Int.MAX_VALUE stay positive.
            val length = raf.readInt().toLong() and 0xFFFF_FFFFL
            // The data plus type and CRC must fit in what remains.
            if (length > raf.length() - raf.filePointer - 8) reject("the PNG has an invalid chunk length.")
            val typeBytes = ByteArray(4)
            raf.readFully(typeBytes)
            val type = String(typeBytes, Charsets.US_ASCII)
            if (!Regex("[A-Za-z]{4}").matches(type) ||
                count == 1 && (type != "IHDR" || length != 13L)
            ) {
                reject("the PNG header is malformed.")
            }
            if (type == "IHDR" && count != 1) reject("the PNG contains duplicate image headers.")
            // An uppercase first letter marks a critical chunk; only the four listed are accepted,
            // while lowercase ancillary chunks pass.
            if (type.first().isUpperCase() && type !in setOf("IHDR", "PLTE", "IDAT", "IEND")) {
                reject("the PNG contains unsupported critical content.")
            }
            val checksum = CRC32().also { it.update(typeBytes) }
            var remaining = length
            while (remaining > 0) {
                // Data is streamed through a 64 KiB buffer so large chunks are never loaded whole.
                val chunk = minOf(remaining, copy.size.toLong()).toInt()
                raf.readFully(copy, 0, chunk)
                checksum.update(copy, 0, chunk)
                remaining -= chunk
            }
            if ((raf.readInt().toLong() and 0xFFFF_FFFFL) != checksum.value) reject("the PNG failed its integrity check.")
            if (type == "IEND") {
                // IEND must be empty and come after at least one IDAT, which is what terminated
                // records.
                if (length != 0L || !terminated) reject("the PNG is incomplete.")
                end = raf.filePointer
            }
            if (type == "IDAT") terminated = true
        }
        end
    }

    /**
     * Walks RIFF chunks within the size the RIFF header declares and returns that end, so bytes
     * beyond it count as trailing data.
     */
    private fun inspectWebp(file: File): Long = RandomAccessFile(file, "r").use { raf ->
        raf.seek(4)
        // RIFF sizes are little-endian, hence the byte reversal; the size excludes the first 8
        // bytes.
        val end = 8 + (java.lang.Integer.reverseBytes(raf.readInt()).toLong() and 0xFFFF_FFFFL)
        if (end > raf.length() || end < 12) reject("the WebP is incomplete.")
        raf.seek(12)
        var sawImage = false
        repeat(50_000) {
            // return@repeat ends only this iteration, but each later one returns at once too, so
            // the walk effectively stops.
            if (raf.filePointer + 8 > end) return@repeat
            val typeBytes = ByteArray(4)
            raf.readFully(typeBytes)
            val type = String(typeBytes, Charsets.US_ASCII)
            val size = java.lang.Integer.reverseBytes(raf.readInt()).toLong() and 0xFFFF_FFFFL
            if (size > end - raf.filePointer) reject("the WebP has an invalid chunk length.")
            if (type in setOf("VP8 ", "VP8L", "ANMF")) sawImage = true
            // Odd-sized chunks carry one pad byte: size 5 advances 6 bytes past the chunk header.
            val next = raf.filePointer + size + (size and 1)
            if (next > end) reject("the WebP chunk is truncated.")
            raf.seek(next)
        }
        // Chunks must end exactly at the declared end and include VP8 , VP8L or ANMF.
        if (!sawImage || raf.filePointer != end) reject("the WebP contains no valid image.")
        end
    }

    /**
     * Returns the lowercased extension, empty for a name without a dot, after rejecting executable
     * extensions and headers.
     */
    private fun inspectHeader(header: ByteArray, name: String): String {
        val extension = name.substringAfterLast('.', "").lowercase()
        if (extension in executableExtensions) reject("executable or active content cannot be shared as media.")
        if (header.starts(0x4D, 0x5A) || header.starts(0x7F, 0x45, 0x4C, 0x46) ||
            header.starts(0x64, 0x65, 0x78, 0x0A) || header.starts(0x23, 0x21)
        ) reject("an executable payload was detected.")
        return extension
    }

    /**
     * Adapts a file to the reader-based box walk with a cap of 100,000 boxes.
     */
    private fun inspectIso(file: File, video: Boolean) {
        RandomAccessFile(file, "r").use { raf ->
            inspectIso(raf.length(), video, 100_000) { offset, count -> ByteArray(count).also {
                raf.seek(offset); raf.readFully(it)
            } }
        }
    }

    /**
     * Walks top-level boxes from offset 0, requiring ftyp, moov for video or meta otherwise, a
     * non-empty mdat for video, and boxes ending exactly at length.
     */
    private fun inspectIso(length: Long, video: Boolean, maxBoxes: Int, readAt: (Long, Int) -> ByteArray) {
        var offset = 0L
        var boxes = 0
        var sawFtyp = false
        var sawMedia = false
        var sawRequired = false
        while (length - offset >= 8 && boxes++ < maxBoxes) {
            val header = ByteBuffer.wrap(readAt(offset, 8))
            var size = header.int.toLong() and 0xFFFF_FFFFL
            var headerSize = 8L
            val type = ByteArray(4).also { header.get(it) }.toString(Charsets.US_ASCII)
            // A 32-bit size of 1 means a 64-bit size follows the type; 0 means the box runs to the
            // end.
            if (size == 1L) {
                if (length - offset < 16) reject("the media container is truncated.")
                size = ByteBuffer.wrap(readAt(offset + 8, 8)).getLong()
                headerSize = 16
            }
            if (size == 0L) size = length - offset
            // Also catches a negative 64-bit size; a box of size 4 with an 8-byte header is
            // rejected.
            if (size < headerSize || size > length - offset) reject("the media container has an invalid box length.")
            if (type == "ftyp") sawFtyp = true
            if (type == "mdat" && size > headerSize) sawMedia = true
            if (type == if (video) "moov" else "meta") sawRequired = true
            offset += size
        }
        // A walk cut off by maxBoxes, or stopping with fewer than 8 bytes left, leaves offset
        // short of length and is rejected.
        if (!sawFtyp || (video && !sawMedia) || !sawRequired || offset != length) {
            reject("the media container is incomplete or contains appended content.")
        }
    }

    private fun reject(message: String): Nothing = throw MediaSafetyException(message)
    /**
     * Compares unsigned byte values; false when the array is shorter than the pattern.
     */
    private fun ByteArray.starts(vararg values: Int): Boolean =
        size >= values.size && values.indices.all { (this[it].toInt() and 0xFF) == values[it] }
    /**
     * Empty when the range exceeds the array, so short headers compare unequal instead of
     * throwing.
     */
    private fun ByteArray.text(offset: Int, length: Int): String =
        if (size >= offset + length) String(this, offset, length, Charsets.US_ASCII) else ""

    const val MAX_IMAGE_BYTES: Long = 64L * 1024L * 1024L
    const val VERSION: Int = 1
}
