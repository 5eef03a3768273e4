package com.zenrovex.letstalkh.data.status

import android.content.Context
import androidx.room.withTransaction
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

@Singleton
class StatusRepository @Inject constructor(
    private val statusDao: StatusDao,
    private val contactDao: ContactDao,
    private val chatRepository: ChatRepository,
    private val securePreferences: SecurePreferences,
    private val mediaApi: com.zenrovex.letstalkh.data.network.LetsTalkhApi,
    @ApplicationContext private val context: Context,
    private val database: com.zenrovex.letstalkh.data.LetsTalkhDatabase
) {

    /**
     * SupervisorJob keeps one failed child, such as a refresh, from cancelling the contact
     * collector.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val publicationLock = kotlinx.coroutines.sync.Mutex()
    private val gson = com.google.gson.Gson()
    private val requested = mutableSetOf<String>()

    init {
        repositoryScope.launch {
            cleanExpiredAndDemoStatuses()
            contactDao.getAllContactsFlow()
                .map { contacts -> contacts.map { it.userId } }
                .distinctUntilChanged()
                .collect {
                    refreshRecentStatuses()
                }
        }
    }

    internal fun close() = repositoryScope.cancel()

    private suspend fun cleanExpiredAndDemoStatuses(): Unit = withContext(Dispatchers.IO) {
        try {
            // Statuses older than 24 hours are expired
            val expiration = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            // Canonical paths resolve ".." segments and symlinks, so the parent check below
            // compares real locations; a stored path like "statuses/../x" does not match and is
            // left alone.
            val root = File(context.filesDir, "statuses").canonicalFile

            val mediaPaths = database.withTransaction {
                statusDao.getExpiredAndDemoStatusMediaPaths(expiration)
            }

            mediaPaths.forEach { path ->
                val file = File(path).canonicalFile
                // Only delete files that sit directly inside the statuses directory
                if (file.parentFile == root) {
                    // The delete result is ignored; a file already gone is not an error.
                    file.delete()
                }
            }
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation still stops the caller
            // instead of being logged as a failure.
            throw error
        } catch (error: Exception) {
            android.util.Log.e("StatusRepo", "Failed to clean expired/demo statuses", error)
        }
    }

    fun getMyStatusesFlow(): Flow<List<StatusEntity>> = statusDao.getMyStatusesFlow()
        .onStart { cleanExpiredAndDemoStatuses() }

    fun getRecentStatusesFlow(): Flow<List<StatusEntity>> = statusDao.getRecentStatusesFlow()
        .onStart {
            // Launched in the repository scope so the refresh does not delay the first emission
            // and outlives this collector; after close() it never runs.
            repositoryScope.launch { refreshRecentStatuses() }
            cleanExpiredAndDemoStatuses()
        }

    suspend fun getStatusesForUser(userId: String): List<StatusEntity> = withContext(Dispatchers.IO) {
        cleanExpiredAndDemoStatuses()
        statusDao.getStatusesForUser(userId)
    }

    suspend fun getStatusById(statusId: String): StatusEntity? = withContext(Dispatchers.IO) {
        cleanExpiredAndDemoStatuses()
        statusDao.getStatusById(statusId)
    }

    fun hasLiked(statusId: String): Boolean {
        return securePreferences.hasLikedStatus(statusId)
    }

    fun observe(statusId: String): Flow<StatusEntity?> = statusDao.observeStatus(statusId)

    /**
     * Null unless the stored value is one of StatusProtocol.reactions.
     */
    fun reaction(statusId: String): String? = securePreferences.backupValue("status_reaction_$statusId")?.takeIf { it in StatusProtocol.reactions }

    fun viewers(statusId: String): Flow<List<StatusViewer>> = statusDao.observeStatus(statusId)
        .map { status -> status?.viewers.orEmpty() }
}
