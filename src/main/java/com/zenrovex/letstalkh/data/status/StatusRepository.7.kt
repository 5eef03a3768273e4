package com.zenrovex.letstalkh.data.status

import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    private val statusDao: StatusDao,
    private val contactDao: ContactDao,
    private val securePreferences: SecurePreferences,
    private val database: LetsTalkhDatabase,
) {
    private val TAG = "StatusRepo"

    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val gson: Gson = Gson()

    private val publicationLock = Mutex()

    private suspend fun broadcastStatusToContacts(myStatus: StatusEntity, onlyToPin: String? = null): Unit = withContext(Dispatchers.IO) {
        // Serializes publications so two calls never prepare or write a broadcast at the same
        // time.
        publicationLock.withLock {
        try {
            // Reloads the row under the lock instead of trusting the caller's copy. A deleted
            // status ends the call without broadcasting.
            val currentStatus = statusDao.getStatusById(myStatus.id) ?: return@withContext
            if (currentStatus.userId != "MY_STATUS" || !StatusProtocol.active(currentStatus, System.currentTimeMillis())) {
                return@withContext
            }
            val allContacts = contactDao.getAllContacts()
            val payload = preparePublication(currentStatus)

            // The writes for all contacts commit together or not at all.
            database.withTransaction {
            broadcastStatusInTransaction(currentStatus, payload, allContacts, onlyToPin)
            }
            // This is not awaited. Because of SupervisorJob, its failure does not cancel other
            // work in repositoryScope.
            repositoryScope.launch { reportBroadcastCompleted() }


        } catch (e: CancellationException) {
            // Cancellation is rethrown so the general catch below does not swallow it as an
            // ordinary error.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting status update", e)
        }
        }
    }

    private suspend fun preparePublication(myStatus: StatusEntity): StatusUpdateDto {
        val existing = myStatus.publicationJson?.let {
            // Malformed stored JSON counts as absent, so media and overlay are uploaded afresh.
            runCatching { gson.fromJson(it, StatusUpdateDto::class.java) }
                .getOrNull()
        }

        var encryptedMedia = existing?.encryptedMedia
        var encryptedOverlay = existing?.encryptedOverlay

        val mediaUri = myStatus.mediaUri
        // Encrypted media from an earlier stored publication is reused rather than uploaded again.
        // A failed upload throws, the caller's catch logs it, and nothing is sent.
        if (encryptedMedia == null && mediaUri != null) {
            val mimeType = when (myStatus.type) {
                "VIDEO" -> "video/mp4"
                "AUDIO" -> "audio/mp4"
                "GIF" -> "image/gif"
                else -> if (mediaUri.endsWith(".gif", true)) "image/gif" else "image/jpeg"
            }
            encryptedMedia = uploadStatusFileToServer(mediaUri, mimeType)
                ?: error("Could not upload status media. Check your connection and try again.")
        }
        val overlayUri = myStatus.doodleOverlayUri
        if (encryptedOverlay == null && overlayUri != null) {
            encryptedOverlay = uploadStatusFileToServer(overlayUri, "image/png")
                ?: error("Could not upload status overlays. Try again.")
        }

        return StatusUpdateDto(
            statusId = myStatus.id,
            fromPin = securePreferences.getPin() ?: "",
            fromName = securePreferences.getDisplayName() ?: "Contact",
            fromProfilePicUrl = securePreferences.getProfilePicRemoteUrl(),
            type = myStatus.type,
            text = myStatus.text,
            caption = myStatus.caption,
            backgroundColor = myStatus.backgroundColor,
            fontIndex = myStatus.fontIndex,
            isHd = myStatus.isHd,
            timestamp = myStatus.timestamp,
            durationSeconds = myStatus.durationSeconds,
            protocolVersion = 2,
            encryptedMedia = encryptedMedia,
            encryptedOverlay = encryptedOverlay,
        )
    }
}
