/*
 * Stores attachment files in one directory, each named by the lowercase hex SHA-256 of its
 * content, and fills them from a moved upload, from any input stream, or from an HTTP download
 * that can resume. The stream and download paths write into a side file, hash the bytes as they
 * pass, and rename onto the final name only when the digest matches the name. retainUploaded
 * renames its source without hashing it, and discardIfCorrupt can check such a file later. Every
 * writer calls find first, so an existing copy is returned with no network or disk work. An
 * interrupted download leaves a ".partial" file that a later download call resumes with an HTTP
 * Range request, and cleanupInterruptedWrites removes leftovers.
 */
package com.zenrovex.letstalkh.media

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineMediaFiles(private val directory: File) {
    /**
     * A zero-length file counts as absent, so an empty entry makes the writers fetch the file
     * again.
     */
    fun find(hash: String): File? {
        val file = target(hash)
        return file.takeIf { it.isFile && it.length() > 0L }
    }

    fun delete(hash: String) {
        target(hash).delete()
        partialDownload(hash).delete()
    }

    /**
     * size must equal the source's length and lie in 1..maxBytes. When the rename fails, for
     * example across filesystems, the bytes are copied through retain, which does verify the
     * digest.
     */
    fun retainUploaded(
        hash: String,
        source: File,
        size: Long,
        maxBytes: Long
    ): File {
        find(hash)?.let { return it }
        check(source.length() == size && size in 1L..maxBytes) {
            "Unexpected uploaded attachment size"
        }
        check(directory.isDirectory || directory.mkdirs()) {
            "Cannot create offline media storage"
        }
        val destination = target(hash)
        if (source.renameTo(destination)) return destination
        source.inputStream().use { input -> return retain(hash, input, maxBytes) }
    }

    /**
     * The comparison ignores case because target accepts hex digits in either case.
     */
    fun discardIfCorrupt(hash: String) {
        find(hash)?.let { file ->
            val digest = MessageDigest.getInstance("SHA-256")
            updateDigest(file, digest)
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(hash, true)) file.delete()
        }
    }

    /**
     * Each call gets its own uniquely named temp file, so parallel calls for the same hash never
     * share a partial file. The finally block does nothing after a successful rename, because the
     * temp path no longer exists then.
     */
    fun retain(hash: String, input: InputStream, maxBytes: Long): File {
        val target = target(hash)
        find(hash)?.let { return it }
        check(directory.isDirectory || directory.mkdirs()) {
            "Cannot create offline media storage"
        }
        val partial = File.createTempFile("incoming_", ".part", directory)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            partial.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-byte read into a non-empty buffer would loop forever, so it is
                    // treated as a failure.
                    if (read == 0) throw IOException("Attachment stream made no progress")
                    total += read
                    // The total is checked before the chunk is written, so no bytes past maxBytes
                    // ever reach the disk.
                    if (total > maxBytes) throw IOException("Attachment exceeds the download limit")
                    // Keeps RESERVED_BYTES (64 MiB) free on the volume in addition to the chunk
                    // about to be written.
                    if (directory.usableSpace < read + RESERVED_BYTES) {
                        throw IOException("Not enough free space for offline media")
                    }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                // Syncs the data to storage before the rename, so the committed name never points
                // at bytes still held only in cache.
                output.fd.sync()
            }
            // An empty stream is rejected, so no zero-length file is ever committed.
            check(total > 0L) { "Attachment integrity check failed" }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            check(actual.equals(hash, true)) { "Attachment integrity check failed" }
            check(partial.renameTo(target)) { "Cannot commit offline attachment" }
            return target
        } finally {
            partial.delete()
        }
    }

    /**
     * A positive expectedSize enables the resumable path. A value of zero or less means the size
     * is unknown, and the body is passed to retain instead. onProgress receives the bytes held so
     * far and expectedSize.
     */
    fun download(
        hash: String,
        request: Request,
        client: OkHttpClient,
        expectedSize: Long,
        maxBytes: Long,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): File {
        find(hash)?.let { return it }
        check(directory.isDirectory || directory.mkdirs()) {
            "Cannot create offline media storage"
        }
        check(expectedSize <= maxBytes) { "Attachment exceeds download limit" }
        val partial = partialDownload(hash)
        // A partial file longer than expectedSize cannot be a prefix of the target, and a download
        // of unknown size cannot be resumed.
        if (expectedSize < 0L || expectedSize <= 0L || partial.length() > expectedSize) {
            partial.delete()
        }
        var existingBytes = partial.length()
        val digest = MessageDigest.getInstance("SHA-256")
        // A partial file that already holds exactly expectedSize bytes needs no request; the else
        // branch only hashes it.
        if (existingBytes == 0L || existingBytes != expectedSize) {
            val rangedRequest = request.newBuilder()
                .header("Accept-Encoding", "identity")
                .apply { if (existingBytes > 0L) header("Range", "bytes=$existingBytes-") }
                .build()
            client.newCall(rangedRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // These codes mean the resource or the requested range is gone, so the prefix
                    // is dropped. Other failures keep it for a later resume.
                    if (response.code == 404 || response.code == 410 || response.code == 416) {
                        partial.delete()
                    }
                    throw IOException("Media download unavailable (HTTP ${response.code})")
                }
                val responseBody = response.body ?: throw IOException("Empty attachment response")
                if (expectedSize <= 0L) {
                    return retain(hash, responseBody.byteStream(), maxBytes)
                }
                // A 200 response means the server ignored Range and sent the whole body. The
                // partial file is then opened without append, which truncates it.
                if (response.code == 200) {
                    existingBytes = 0L
                } else {
                    val range = response.header("Content-Range").orEmpty()
                    // Example: existingBytes 400 and expectedSize 1000 expect the header "bytes
                    // 400-999/1000".
                    val expectedRange = "bytes $existingBytes-${expectedSize - 1L}/$expectedSize"
                    if (
                        existingBytes <= 0L ||
                        response.code != 206 ||
                        range != expectedRange
                    ) {
                        partial.delete()
                        throw IOException("The server returned the wrong attachment range")
                    }
                }
                // contentLength is -1 when the length is unknown. The size check is then skipped,
                // and the loop's exact byte count still applies.
                val responseBytes = responseBody.contentLength()
                if (responseBytes >= 0L && responseBytes != expectedSize - existingBytes) {
                    partial.delete()
                    // A full response of a different but allowed size goes to retain, which judges
                    // it by its hash instead of its size.
                    if (
                        existingBytes == 0L &&
                        responseBytes in 1L..maxBytes
                    ) {
                        return retain(hash, responseBody.byteStream(), maxBytes)
                    }
                    throw IOException("The server returned the wrong attachment size")
                }
                // When resuming, the digest must first cover the bytes already on disk.
                if (existingBytes > 0L) updateDigest(partial, digest)
                onProgress(existingBytes, expectedSize)
                var lastReportedBytes = existingBytes
                responseBody.byteStream().use { input ->
                    FileOutputStream(partial, existingBytes > 0L).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                        while (existingBytes < expectedSize) {
                            val read = input.read(
                                buffer,
                                0,
                                minOf(buffer.size.toLong(), expectedSize - existingBytes).toInt()
                            )
                            if (read <= 0) {
                                throw IOException("Attachment transfer interrupted")
                            }
                            if (directory.usableSpace < read + RESERVED_BYTES) {
                                throw IOException("Not enough free space for offline media")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            existingBytes += read
                            // Reports progress at the end and after each 1 MiB. With full 256 KiB
                            // reads, that is every fourth chunk.
                            if (
                                existingBytes == expectedSize ||
                                existingBytes - lastReportedBytes >= PROGRESS_STEP_BYTES
                            ) {
                                lastReportedBytes = existingBytes
                                onProgress(existingBytes, expectedSize)
                            }
                        }
                        // Any byte after expectedSize means the body is longer than the announced
                        // size.
                        if (input.read() != -1) {
                            partial.delete()
                            throw IOException("The server returned extra attachment data")
                        }
                        output.fd.sync()
                    }
                }
            }
        } else {
            updateDigest(partial, digest)
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // A partial file with the wrong digest is deleted, because resuming from that prefix would
        // fail the same check again.
        if (!actual.equals(hash, true)) {
            partial.delete()
            throw IOException("Attachment integrity check failed")
        }
        val target = target(hash)
        if (!partial.renameTo(target)) throw IOException("Cannot commit offline attachment")
        return target
    }

    fun cleanupInterruptedWrites() {
        // The cutoff is now minus two days.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(PARTIAL_DOWNLOAD_TTL_DAYS)
        directory.listFiles()?.forEach { file ->
            val staleTemporaryWrite = file.name.endsWith(".part")
            val staleResumableDownload = file.name.endsWith(".partial") &&
                file.lastModified() < cutoff
            if (staleTemporaryWrite || staleResumableDownload) {
                file.delete()
            }
        }
    }

    /**
     * The name is derived from target, so every case variant of a hash resumes the same file.
     */
    private fun partialDownload(hash: String) =
        File(directory, "${target(hash).name}.partial")

    private fun updateDigest(file: File, digest: MessageDigest) {
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
    }

    private fun target(hash: String): File {
        // Only 64 hex characters pass, so the file name can never contain a path separator.
        require(hash.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid attachment digest" }
        return File(directory, hash.lowercase())
    }

    companion object {
        private const val RESERVED_BYTES = 64L * 1024 * 1024
        private const val PROGRESS_STEP_BYTES = 1024L * 1024
        private const val PARTIAL_DOWNLOAD_TTL_DAYS = 2L

        /**
         * Example: 1,000,000 gives 1,000,000 + 10,000 + 4,096 = 1,014,096, and values below 1 give
         * 4,097. Inputs above half of Long.MAX_VALUE return Long.MAX_VALUE, so the sum cannot
         * overflow.
         */
        fun transferLimit(plainLimit: Long): Long {
            val bounded = plainLimit.coerceAtLeast(1L)
            if (bounded > Long.MAX_VALUE / 2L) return Long.MAX_VALUE
            return bounded + bounded / 100L + 4096L
        }
    }
}
