package com.zenrovex.letstalkh.data.status

import android.content.Context
import androidx.room.withTransaction
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.repository.ChatRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class StatusRepository @Inject constructor(
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    @ApplicationContext private val context: Context,
    private val database: LetsTalkhDatabase
) {
    /**
     * SupervisorJob keeps one failed background job from cancelling later ones.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val publicationLock = Mutex()

    /**
     * Publishes new media statuses, staging their files first.
     */
    suspend fun publishNewMediaStatuses(entities: List<StatusEntity>): List<StatusEntity> {
        // Only one publication runs at a time on this singleton, so batches never interleave.
        publicationLock.withLock {
            // Collects every file staged so far, so a failure midway can remove exactly those.
            val stagedFiles = mutableListOf<java.io.File>()
            try {
                val posted = entities.map { entity ->
                    val mediaUri = checkNotNull(entity.mediaUri)
                    val publicMediaUri = stageStatusFile(mediaUri, entity.type, stagedFiles)
                    val publicOverlayUri = entity.doodleOverlayUri?.let {
                        stageStatusFile(it, "OVERLAY", stagedFiles)
                    }
                    val statusForUpload = entity.copy(
                        mediaUri = publicMediaUri,
                        doodleOverlayUri = publicOverlayUri
                    )
                    statusForUpload to preparePublication(statusForUpload)
                }
                // Taken after all staging succeeds; the whole batch shares this one timestamp.
                val createdAt = nextPublicationTime()
                val contacts = contactDao.getAllContacts()
                // All statuses in the batch commit together or not at all.
                val published = database.withTransaction {
                    publishPosted(
                        posted = posted,
                        createdAt = createdAt,
                        contacts = contacts
                    )
                }
                // Send scheduled messages that have come due.
                repositoryScope.launch { chatRepository.dispatchDueScheduledMessages() }
                return published
            } catch (error: Exception) {
                // Cleanup runs under NonCancellable so staged files are still removed when the
                // failure is a cancellation; the error is then rethrown.
                withContext(NonCancellable) { removeStagedFiles(entities, stagedFiles) }
                throw error
            }
        }
    }
}
