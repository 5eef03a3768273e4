package com.zenrovex.letstalkh.data.status

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.net.Uri
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.repository.ChatRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    private val statusDao: StatusDao,
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    @ApplicationContext private val context: Context
) {
    /**
     * Returns remote sources unchanged; otherwise makes sure the media lives in the statuses
     * directory (copying it there if needed), validates it and returns its local path.
     */
    private fun stageStatusFile(
        source: String,
        mediaType: String,
        createdFiles: MutableList<File>
    ): String {
        // Absolute paths become file URIs so they take the same route as file: sources below.
        val sourceUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
        if (sourceUri.scheme == "https" || sourceUri.scheme == "http") return source

        val localFile = sourceUri.path
            ?.takeIf { sourceUri.scheme == "file" }
            ?.let(::File)
        val statusDirectory = File(context.filesDir, "statuses")
        val extension = when (mediaType) {
            "GIF" -> "gif"
            "AUDIO" -> "m4a"
            "VIDEO" -> "mp4"
            "OVERLAY" -> "png"
            else -> "jpg"
        }
        val file = when {
            // Media already directly inside the statuses directory is reused, not copied.
            // Canonical paths keep a ".." or symlinked path from passing as one of them. Only
            // copies go into createdFiles, so a caller can remove just those.
            localFile != null && localFile.canonicalFile.parentFile == statusDirectory.canonicalFile -> localFile
            else -> copyStatusFile(sourceUri, extension).also(createdFiles::add)
        }
        check(file.isFile && file.length() > 0L) {
            "The status media file is empty. Select it again and retry."
        }
        // Audio and other types are only checked for being non-empty.
        when (mediaType) {
            "OVERLAY",
            "GIF",
            "IMAGE" -> {
                // Only the header is read, so no pixels are allocated. If the header can't be
                // parsed, the width and height stay non-positive and the check below fails.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                check(
                    bounds.outWidth > 0 && bounds.outHeight > 0 &&
                        (mediaType != "GIF" || bounds.outMimeType == "image/gif")
                ) { "Could not read this status image. Select it again and retry." }
            }
            "VIDEO" -> {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(file.path)
                    val track = (0 until extractor.trackCount).firstOrNull { index ->
                        extractor.getTrackFormat(index).getString(
                            android.media.MediaFormat.KEY_MIME
                        ).orEmpty().startsWith("video/")
                    } ?: throw IllegalStateException("No video was found in the selected file.")
                    extractor.selectTrack(track)
                    // After selecting the track, a sample index of -1 means no frame could be
                    // read.
                    check(extractor.sampleTrackIndex == track) {
                        "The video has no playable frames."
                    }
                } catch (error: Exception) {
                    // Any failure, including the checks above, reaches the caller as this one
                    // message, with the cause kept.
                    throw IllegalArgumentException(
                        "Could not read this status video. Select it again and retry.",
                        error
                    )
                } finally {
                    // Runs on success and on failure, so the extractor is always released.
                    extractor.release()
                }
            }
        }
        return file.absolutePath
    }

    /**
     * Marks an unexpired status from someone else as seen and, for a known contact, queues
     * the view receipt (engagement version 1 and later) and any pending like reaction.
     */
    suspend fun markAsSeen(statusId: String): Unit = withContext(Dispatchers.IO) {
        val status = statusDao.getStatusById(statusId) ?: return@withContext
        // 86_400_000 ms is 24 hours. Own statuses and older ones are left unchanged.
        if (status.userId == "MY_STATUS" ||
            status.timestamp <= System.currentTimeMillis() - 86_400_000L
        ) return@withContext
        statusDao.markAsSeen(statusId)
        // Lookup tries the PIN first, then the user ID.
        val contact = contactDao.getContactByPin(status.userId) ?: contactDao.getContactByUserId(status.userId)
            ?: return@withContext
        if (status.engagementVersion >= 1) {
            // Goes to the contact's user ID, or the PIN when that is blank. Expires with the
            // status, 24 hours after its timestamp.
            chatRepository.queueStatusView(
                contact.userId.ifBlank { contact.pin },
                status.id,
                status.timestamp + 86_400_000L
            )
        }
        if (hasLiked(statusId)) {
            chatRepository.queueStatusReaction(
                contact.userId.ifBlank { contact.pin },
                status.id,
                status.timestamp + 86_400_000L
            )
        }
    }

    /** Deletes only the local user's own status and its staged media files. */
    suspend fun deleteStatus(statusId: String): Unit = withContext(Dispatchers.IO) {
        val status = statusDao.getStatusById(statusId)?.takeIf { it.userId == "MY_STATUS" } ?: return@withContext
        statusDao.deleteStatus(statusId)
        val statusesDir = File(context.filesDir, "statuses")
        localStatusMediaFile(statusesDir, status.mediaUri)?.delete()
        localStatusMediaFile(statusesDir, status.doodleOverlayUri)?.delete()
        broadcastStatusDeletion(statusId)
    }

    /** Clears the user's own local statuses and removes their staged media. */
    suspend fun clearMyStatuses(): Unit = withContext(Dispatchers.IO) {
        // Read before clearing so the media paths are still known.
        val statuses = statusDao.getMyStatuses()
        statusDao.clearMyStatuses()
        statuses.forEach {
            localStatusMediaFile(File(context.filesDir, "statuses"), it.mediaUri)?.delete()
            localStatusMediaFile(File(context.filesDir, "statuses"), it.doodleOverlayUri)?.delete()
            broadcastStatusDeletion(it.id)
        }
    }

}
