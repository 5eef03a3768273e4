package com.zenrovex.letstalkh.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Base64

import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaDraftItem
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.MediaUploadResponse
import com.zenrovex.letstalkh.data.ResumableMediaUpload
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.PreparedMedia

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

import retrofit2.Response

/** Uploads the attachments of a media send, resuming interrupted transfers. */
class MediaUploadEngine(
    internal val context: Context,
    internal val api: LetsTalkhApi,
    internal val refreshAccess: suspend () -> Boolean = { false }
) {

    /**
     * Uploads every pending attachment of the durable [initial] draft. Already-finished
     * attachments are skipped. Attachments upload concurrently, limited by the shared worker
     * pool, with [save] serialized so concurrent uploads never overwrite each other's
     * checkpoints. Returns the final draft.
     */
    suspend fun upload(
        initial: MediaSendDraft,
        userId: String,
        expiry: Long?,
        ephemeral: Boolean,
        save: suspend (MediaSendDraft) -> Unit,
        progress: (MediaSendProgress) -> Unit,
        chunked: Boolean = false
    ): MediaSendDraft = coroutineScope {
        // Progress is the SUM of per-attachment fractions so it is monotonic even when
        // several uploads run (and render) at the same time.
        val fractions = FloatArray(initial.items.size)
        val saveLock = Mutex()
        var current = initial
        initial.items.mapIndexed { index, attachment ->
            async {
                val uploaded = uploadDurable(attachment, fractions, progress, index)
                // An attachment that was already uploaded is returned as it is and saves nothing.
                if (uploaded === attachment) return@async
                // Serializing the copy-and-save means each saved draft carries the URLs of all
                // attachments finished so far. Without it, two uploads could copy the same older
                // draft and one URL would be lost.
                saveLock.withLock {
                    current = current.copy(
                        items = current.items.toMutableList().also { it[index] = uploaded }
                    )
                    save(current)
                }
            }
        }.awaitAll()
        // If any upload throws, coroutineScope cancels the others and rethrows. Checkpoints saved
        // before that remain.
        current
    }

    /**
     * Null when uploads may start, else the failure each upload job throws. A refresh that
     * reports false or gives up after five seconds does not block the upload; one that throws
     * does.
     */
    internal suspend fun accessReady(): Throwable? = try {
        AccessReadyCheck(this)()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e
    }

    /**
     * Encrypts the quarantined [checked] copy of [item] (or takes the ciphertext [e2ee] already
     * made from it) into a durable file that outlives the quarantine, then uploads that file.
     * Returns the item with its durable path, key, digest, thumbnail and uploaded URL.
     */
    internal suspend fun prepareDurableCopy(
        checked: File,
        item: MediaDraftItem,
        e2ee: PreparedMedia?,
        chunked: Boolean,
        ephemeral: Boolean,
        userId: String,
        expiry: Long?,
        progress: (MediaSendProgress) -> Unit,
        index: Int,
        count: Int,
        itemProgress: FloatArray
    ): MediaDraftItem {
        progress(MediaSendProgress("Encrypting · ${index + 1} of $count"))
        val prepared = e2ee
            ?: MediaSecurityPipeline(context).prepareQuarantinedForUpload(checked, item.mimeType, chunked)
            ?: throw IOException("This attachment could not be prepared for sending.")
        // Named by the upload id, so a retry after a restart finds the same file and resumes it.
        val durable = File(File(context.noBackupFilesDir, "media_outbox").apply { mkdirs() }, item.uploadId)
        val encrypted = prepared.encryptedFile
        if (encrypted == null) {
            durable.writeBytes(prepared.encryptedBytes)
        } else if (!encrypted.renameTo(durable)) {
            encrypted.copyTo(durable, overwrite = true)
            encrypted.delete()
        }
        val metadata = MediaAttachmentMetadata(
            url = "",
            fileName = item.fileName,
            mimeType = prepared.mimeType,
            sizeBytes = durable.length(),
            kind = item.kind,
            encryptionKeyHex = prepared.keyHex,
            encryptionIvHex = prepared.ivHex,
            sha256Hex = prepared.sha256Hex,
            thumbnailBase64 = preview(Uri.fromFile(checked), item.mimeType),
            encryptionVersion = prepared.encryptionVersion,
            caption = item.caption
        )
        return uploadDurable(
            item.copy(encryptedPath = durable.path, metadata = metadata, safetyVersion = 1),
            itemProgress,
            progress,
            index
        )
    }

    /**
     * Uploads the durable copy an earlier attempt left for [item]. When that copy is gone, the
     * source is quarantined and encrypted again under [maxAttachmentBytes].
     */
    internal suspend fun prepareDurableCopy(
        item: MediaDraftItem,
        inspector: MediaSafetyInspector,
        maxAttachmentBytes: Long,
        chunked: Boolean,
        ephemeral: Boolean,
        userId: String,
        expiry: Long?,
        progress: (MediaSendProgress) -> Unit,
        index: Int,
        count: Int,
        itemProgress: FloatArray
    ): MediaDraftItem {
        if (item.encryptedPath?.let { File(it).isFile } == true && item.metadata?.sha256Hex != null) {
            return uploadDurable(item, itemProgress, progress, index)
        }
        val checked = inspector.quarantine(Uri.parse(item.source), item.mimeType, item.fileName, maxAttachmentBytes)
        try {
            return prepareDurableCopy(
                checked, item, null, chunked, ephemeral, userId, expiry, progress, index, count, itemProgress
            )
        } finally {
            checked.delete()
        }
    }

    /**
     * Uploads the durable encrypted copy of [item] within the shared worker pool and returns the
     * item carrying the uploaded URL and deletion token. A location, or an item that already has
     * an HTTP URL, counts as fully uploaded toward progress and is returned unchanged.
     */
    private suspend fun uploadDurable(
        item: MediaDraftItem,
        fractions: FloatArray,
        progress: (MediaSendProgress) -> Unit,
        index: Int
    ): MediaDraftItem = workers.withPermit {
        // The same skip rule as uploadMediaDraft: locations and items with an HTTP URL.
        if (item.kind == "location" || item.metadata?.url?.startsWith("http") == true) {
            reportUploaded(fractions, progress, index, 1f)
            return@withPermit item
        }
        val metadata = requireNotNull(item.metadata)
        val file = File(requireNotNull(item.encryptedPath))
        val uploaded = uploadResumably(item.uploadId, file, metadata) { fraction ->
            reportUploaded(fractions, progress, index, fraction)
        } ?: throw IOException("Upload failed")
        // The receipt's relative media path becomes the backend URL the recipient downloads.
        val url = appBackendEndpoint.mediaUrl(uploaded.url) ?: throw IOException("Invalid upload receipt")
        item.copy(metadata = metadata.copy(url = url.toString(), deletionToken = uploaded.delete_token))
    }

    /**
     * Sends [file] in blocks of [UPLOAD_BLOCK_BYTES], continuing from the offset the server
     * reports. Returns null when the server does not support resumable uploads.
     */
    private suspend fun uploadResumably(
        id: String,
        file: File,
        meta: MediaAttachmentMetadata,
        progress: (Float) -> Unit
    ): MediaUploadResponse? {
        val total = file.length()
        val sha256 = requireNotNull(meta.sha256Hex)
        val begin = api.beginMediaUpload(id, ResumableMediaUpload(meta.fileName, total, sha256))
        // 404 or 405 is treated as no resumable support. The null result makes upload() throw
        // "Upload failed".
        if (begin.code() == 404 || begin.code() == 405) {
            begin.errorBody()?.close()
            return null
        }
        // Starting from the server's offset lets a retry resume a partial transfer. Offsets
        // outside 0..total are rejected.
        var offset = begin.uploadOffset()
        if (offset < 0L || offset > total) throw IOException("Invalid upload offset")
        progress(offset.toFloat() / total)
        while (offset < total) {
            // Checking for cancellation between blocks stops a cancelled send before the next
            // append.
            currentCoroutineContext().ensureActive()
            // The last block is shorter. A 40 MiB file goes as 16 MiB, 16 MiB, then 8 MiB.
            val length = minOf(UPLOAD_BLOCK_BYTES, total - offset)
            val confirmed = api.appendMediaUpload(id, offset, FileBlockBody(file, offset, length)).uploadOffset()
            // The server must confirm exactly offset + length. Any other value aborts, so a block
            // is never silently skipped or resent.
            if (confirmed != offset + length) throw IOException("The server did not confirm the upload block")
            progress(confirmed.toFloat() / total)
            offset = confirmed
        }
        val finish = api.finishMediaUpload(id, sha256)
        if (!finish.isSuccessful) throw finish.uploadFailure()
        // The receipt is accepted only when its size_bytes equals the local file length.
        return finish.body()?.takeIf { it.size_bytes == total }
            ?: throw IOException("Invalid upload receipt")
    }

    private fun Response<*>.uploadOffset(): Long {
        if (!isSuccessful) throw uploadFailure()
        return headers()["Upload-Offset"]?.toLongOrNull()
            ?: throw IOException("The server did not confirm the upload position")
    }

    private fun Response<*>.uploadFailure(): ResumeHttpFailure {
        errorBody()?.close()
        val message = when (code()) {
            403 -> "The server refused this upload. Your media storage quota may be full."
            413 -> "The server rejected this attachment because of its size."
            422 -> "The server could not verify this attachment. Tap Retry to send again."
            else -> "Upload interrupted (HTTP ${code()})."
        }
        return ResumeHttpFailure(code(), message)
    }

    /** Small Base64 JPEG thumbnail (at most 4096 bytes) for an image or video, or null. */
    private fun preview(uri: Uri, mime: String): String? = runCatching {
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) return null
        val bitmap: Bitmap? = if (mime.startsWith("video/")) {
            val retriever = MediaMetadataRetriever()
            try {
                if (uri.scheme == "file") {
                    retriever.setDataSource(requireNotNull(uri.path))
                } else {
                    retriever.setDataSource(context, uri)
                }
                // The frame at 0 is tried first. If that throws or returns null, the frame at one
                // second is used.
                runCatching {
                    retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 256, 256)
                }.getOrNull()
                    ?: retriever.getScaledFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 256, 256)
            } finally {
                runCatching { retriever.release() }
            }
        } else if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val scale = minOf(1f, 256f / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1)
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Below API 28 the image is decoded at 1/8 of each dimension.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 8 })
            }
        }
        if (bitmap == null) return null
        try {
            val stream = ByteArrayOutputStream()
            // Shrink the edge, then the JPEG quality, until the thumbnail fits.
            for (edge in listOf(256, 160, 96, 64)) {
                val scale = minOf(1f, edge.toFloat() / maxOf(bitmap.width, bitmap.height))
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
                try {
                    for (quality in listOf(65, 45, 30)) {
                        stream.reset()
                        if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream) && stream.size() in 1..4096) {
                            return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
                        }
                    }
                } finally {
                    // createScaledBitmap may return the source itself. Only a distinct copy is
                    // recycled here; the source is recycled once in the outer finally.
                    if (scaled !== bitmap) scaled.recycle()
                }
            }
            null
        } finally {
            bitmap.recycle()
        }
    }.getOrNull()

    companion object {
        const val UPLOAD_BLOCK_BYTES = 16_777_216L

        // The semaphore lives in the companion object, so the limit of two concurrent transfers is
        // shared by every engine instance and every send, not applied per call.
        private val workers = Semaphore(2)
    }
}

/**
 * Records [fraction] for upload [slot] and reports the mean over all slots. For example, fractions
 * 1, 0.5 and 0 report 1.5 / 3 = 0.5.
 */
internal fun reportUploaded(
    shares: FloatArray,
    report: (MediaSendProgress) -> Unit,
    slot: Int,
    fraction: Float
) {
    shares[slot] = fraction
    report(MediaSendProgress("Uploading", shares.sum() / shares.size))
}
