package com.zenrovex.letstalkh.data.status

import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    val statusDao: StatusDao,
    val securePreferences: SecurePreferences,
    private val repositoryScope: CoroutineScope
) {
    private val publicationLock = Mutex()

    suspend fun syncActiveStatuses(peer: String? = null) {
        // Own statuses are checked against the current time and sent one after another; the peer
        // is passed through unchanged, including null.
        statusDao.getMyStatuses()
            .filter { StatusProtocol.active(it, System.currentTimeMillis()) }
            .forEach { status -> broadcastStatusToContacts(status, peer) }
    }

    suspend fun postTextStatus(text: String, backgroundColor: Long = 0, fontIndex: Int = 0): StatusEntity = withContext(Dispatchers.IO) {
        cleanExpiredAndDemoStatuses()
        val displayName = securePreferences.getDisplayName() ?: "My Status"
        val profilePhoto = securePreferences.getProfilePhoto()
        val id = UUID.randomUUID().toString()
        // This timestamp is a placeholder; it is replaced with the publication time under the
        // lock.
        val preliminaryStatus = StatusEntity(
            id = id,
            sourceType = "MY_STATUS",
            authorName = displayName,
            authorProfilePhoto = profilePhoto,
            contentType = "TEXT",
            textContent = text,
            backgroundColor = backgroundColor,
            fontIndex = fontIndex,
            timestamp = System.currentTimeMillis(),
            durationSeconds = 6
        )

        // Publication time is assigned under the lock so own statuses get distinct, increasing timestamps.
        val statusEntity = publicationLock.withLock {
            // The insert stays inside the same lock, so the next caller's lookup already sees this
            // timestamp.
            val publishedAt = nextPublicationTime()
            preliminaryStatus.copy(
                timestamp = publishedAt
            ).also { statusDao.insertStatus(it) }
        }
        // Launched in repositoryScope so the caller gets the saved status without waiting for
        // delivery, and cancelling the caller does not cancel the send.
        repositoryScope.launch {
            broadcastStatusToContacts(statusEntity, null)
        }
        statusEntity
    }

    suspend fun postAudioStatus(
        audioUri: String,
        durationSeconds: Int = 15,
        caption: String? = null,
        backgroundColor: Long = 0L
    ): StatusEntity = withContext(Dispatchers.IO) {
        cleanExpiredAndDemoStatuses()
        val displayName = securePreferences.getDisplayName() ?: "My Status"
        val profilePhoto = securePreferences.getProfilePhoto()
        val preliminaryStatus = StatusEntity(
            id = UUID.randomUUID().toString(),
            sourceType = "MY_STATUS",
            authorName = displayName,
            authorProfilePhoto = profilePhoto,
            contentType = "AUDIO",
            mediaUri = audioUri,
            caption = caption,
            backgroundColor = backgroundColor,
            timestamp = System.currentTimeMillis(),
            durationSeconds = durationSeconds.coerceAtLeast(3)
        )

        // One status goes in, so exactly one must come back; single() throws otherwise.
        publishNewMediaStatuses(listOf(preliminaryStatus)).single()
    }

    suspend fun postMediaStatus(
        mediaUri: String,
        type: String,
        caption: String? = null,
        doodleOverlayUri: String? = null,
        isHd: Boolean = false,
        durationSeconds: Int = 5
    ): StatusEntity {
        val item = StatusMediaItem(
            mediaUri = mediaUri,
            type = type,
            doodleOverlayUri = doodleOverlayUri,
            durationSeconds = durationSeconds
        )
        return postMediaBatch(listOf(item), caption, isHd).single()
    }

    suspend fun postMediaBatch(
        items: List<StatusMediaItem>,
        caption: String?,
        isHd: Boolean
    ): List<StatusEntity> = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException before anything is cleaned or saved.
        require(items.isNotEmpty()) { "Add at least one photo or video" }
        cleanExpiredAndDemoStatuses()
        val displayName = securePreferences.getDisplayName() ?: "My Status"
        val profilePhoto = securePreferences.getProfilePhoto()
        // The first item supplies the top-level content fields; the whole list is kept in
        // mediaItems.
        val first = items.first()
        val preliminaryStatus = StatusEntity(
            id = UUID.randomUUID().toString(),
            sourceType = "MY_STATUS",
            authorName = displayName,
            authorProfilePhoto = profilePhoto,
            contentType = first.type,
            mediaUri = first.mediaUri,
            doodleOverlayUri = first.doodleOverlayUri,
            caption = caption,
            isHd = isHd,
            timestamp = System.currentTimeMillis(),
            durationSeconds = first.durationSeconds,
            mediaItems = items
        )

        publishNewMediaStatuses(listOf(preliminaryStatus))
    }

    // Keeps own publication times strictly after the latest own status found within the next 299 seconds.
    private suspend fun nextPublicationTime(): Long {
        // Example: now = 1,000 and the latest own timestamp before 300,000 is 1,500, so this
        // returns 1,501; with no such status it returns now.
        val now = System.currentTimeMillis()
        return maxOf(
            now,
            (statusDao.getLatestOwnTimestamp(now + 299_000L) ?: 0L) + 1L
        )
    }

}
