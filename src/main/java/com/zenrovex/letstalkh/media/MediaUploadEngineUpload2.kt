/*
 * Uploads a draft's media in two phases. First, a sequential pass quarantines each pending item:
 * videos other than QuickTime or .mov go through the security pipeline, which also returns
 * encryption material, and other media go through the inspector. Then one IO coroutine per item
 * calls the engine's prepareDurableCopy, picking the overload by whether a quarantined file exists
 * for that uploadId. Each finished item is written back under a mutex and a snapshot is passed to
 * save, so progress persists item by item.
 */
package com.zenrovex.letstalkh.media

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaDraftItem
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.PreparedMedia
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads the media items of a draft. Locations and items that already have an HTTP URL are not
 * quarantined or uploaded again; quarantined copies are deleted once the upload ends.
 */
internal suspend fun uploadMediaDraft(
    scope: CoroutineScope,
    initial: MediaSendDraft,
    engine: MediaUploadEngine,
    progress: (MediaSendProgress) -> Unit,
    chunked: Boolean,
    ephemeral: Boolean,
    userId: String,
    expiry: Long?,
    save: suspend (MediaSendDraft) -> Unit
): MediaSendDraft {
    // Readiness runs in parallel and is started only when some item is neither a location nor
    // already at an http URL; otherwise it stays null and jobs skip the wait.
    val accessReadiness = if (initial.items.any {
        it.kind != "location" && it.metadata?.url?.startsWith("http") != true
    }) scope.async(Dispatchers.IO) { engine.accessReady() } else null
    val mutex = Mutex(); val items = initial.items.toMutableList()
    // Per-index progress fractions, shared with reportUploaded and prepareDurableCopy, so overall
    // progress can combine all items.
    val itemProgress = FloatArray(items.size)
    val prepared = LinkedHashMap<String, File>()
    val e2eePrepared = LinkedHashMap<String, PreparedMedia>()

    // Stores a finished item and persists a snapshot of the draft while holding the lock.
    suspend fun commit(index: Int, item: MediaDraftItem) = mutex.withLock {
        items[index] = item
        // save gets a fresh list copy, so commits from other jobs do not change a snapshot already
        // handed over.
        save(initial.copy(items = items.toList()))
    }

    try {
        val inspector = MediaSafetyInspector(engine.context)
        val maxAttachmentBytes = SecurePreferences(engine.context).getMaxAttachmentBytes()
        // Quarantine is sequential, so only one item is copied at a time.
        initial.items.forEachIndexed { index, item ->
        if (item.kind == "location" || item.metadata?.url?.startsWith("http") == true) return@forEachIndexed
            // Items already processed by this safety version are left out of prepared, so their
            // upload job uses the overload that takes the inspector.
            val alreadyProcessed = item.safetyVersion == 1 &&
                item.encryptedPath?.let { File(it).isFile } == true &&
                item.metadata?.encryptionKeyHex != null
            if (alreadyProcessed) return@forEachIndexed
            progress(MediaSendProgress("Checking media safety · ${index + 1} of ${items.size}"))
            // The captured context lets the pipeline's callback check for cancellation during a
            // long copy.
            val context = coroutineContext
            context.ensureActive()
            val source = Uri.parse(item.source)
            // Example: "video/mp4" named "a.mp4" takes the pipeline, while "video/quicktime" or
            // "clip.MOV" falls through to inspector.quarantine.
            if (item.mimeType.startsWith("video/") &&
                item.mimeType != "video/quicktime" &&
                !item.fileName.endsWith(".mov", ignoreCase = true)
            ) {
                val preparedMedia = MediaSecurityPipeline(engine.context)
                    .quarantineAndEncryptOriginal(
                        source,
                        item.fileName,
                        item.mimeType,
                        chunked,
                        maxAttachmentBytes
                    ) { context.ensureActive() }
                // first is the quarantined file and second the PreparedMedia passed on to the
                // upload.
                prepared[item.uploadId] = preparedMedia.first
                e2eePrepared[item.uploadId] = preparedMedia.second
            } else {
                prepared[item.uploadId] =
                    inspector.quarantine(source, item.mimeType, item.fileName, maxAttachmentBytes)
            }
        }
        val jobs = initial.items.mapIndexed { index, item -> scope.async(Dispatchers.IO) {
            if (item.kind == "location") return@async
            if (item.metadata?.url?.startsWith("http") == true) return@async
            // Progress is reset to zero before waiting on readiness, and any failure readiness
            // returns is thrown in every upload job.
            reportUploaded(itemProgress, progress, index, 0f)
            accessReadiness?.await()?.let { failure -> throw failure }
            val result = when {
                item.uploadId in prepared ->
                    engine.prepareDurableCopy(
                        prepared.getValue(item.uploadId),
                        item,
                        e2eePrepared[item.uploadId],
                        chunked,
                        ephemeral,
                        userId,
                        expiry,
                        progress,
                        index,
                        items.size,
                        itemProgress
                    )
                else ->
                    engine.prepareDurableCopy(
                        item,
                        inspector,
                        maxAttachmentBytes,
                        chunked,
                        ephemeral,
                        userId,
                        expiry,
                        progress,
                        index,
                        items.size,
                        itemProgress
                    )
            }
            commit(index, result)
        } }
        // awaitAll rethrows the first job failure; the finally block still runs.
        jobs.awaitAll()
        // A success clears any earlier safetyFailure.
        return initial.copy(items = items.toList(), safetyFailure = null)
    } finally {
        // Runs on success, failure or cancellation, so quarantined and encrypted temporaries do
        // not outlive the call.
        prepared.values.forEach { it.delete() }
        e2eePrepared.values.forEach { it.encryptedFile?.delete() }
    }
}
