/*
 * Manages both the user's own statuses and those received from contacts. It stores them through
 * StatusDao, stages and checks media under the app's statuses directory, encrypts and uploads that
 * media, and writes per-contact control messages that carry each publication. Posting and
 * broadcasting take publicationLock: files are staged and uploaded first, then a publication time
 * is picked that stays after the latest own status, and finally rows and messages are written in
 * one Room transaction. Most reads and posts first purge expired statuses and their files. Likes,
 * replies, screenshots and seen marks find the author's contact and go through ChatRepository,
 * with the route chosen by the status's engagementVersion.
 */
package com.zenrovex.letstalkh.data.status

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.net.Uri
import android.util.Log
import androidx.room.withTransaction
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.sendStatusDeletion
import com.zenrovex.letstalkh.di.MediaUploadClient
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.status.UserStatusGroup
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One injected instance owns the lock, scope and flows below, so every caller shares the same
 * publication ordering and background work.
 */
@Singleton
class StatusRepository @Inject constructor(
    internal val statusDao: StatusDao,
    internal val contactDao: ContactDao,
    internal val chatRepository: ChatRepository,
    internal val securePreferences: SecurePreferences,
    @MediaUploadClient private val mediaApi: com.zenrovex.letstalkh.data.network.LetsTalkhApi,
    @ApplicationContext private val context: Context,
    private val database: com.zenrovex.letstalkh.data.LetsTalkhDatabase
) {

    private val TAG = "StatusRepo"

    /**
     * SupervisorJob keeps one failed child, such as a refresh, from cancelling the contact
     * collector.
     * SupervisorJob keeps one failed background job from cancelling later ones.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken by postTextStatus, publishNewMediaStatuses and broadcastStatusToContacts; a coroutine
     * Mutex is not reentrant, so none of these may call another of them while holding it.
     */
    private val publicationLock = kotlinx.coroutines.sync.Mutex()
    private val gson = com.google.gson.Gson()
    internal val requested = mutableSetOf<String>()

    /**
     * The getter calls mkdirs on every access, so the directory exists again even after the system
     * has cleared the cache.
     */
    private val statusMediaCacheDir: File
        get() = File(context.cacheDir, "status_media").apply { mkdirs() }

    val statuses = MutableStateFlow<List<UserStatusGroup>>(emptyList())
    val myStatuses = MutableStateFlow<List<StatusEntity>>(emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private var currentRefreshJob: Deferred<Unit>? = null
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Runs once, when the singleton is built: purge first, then re-sync whenever the set of
     * contact keys changes; distinctUntilChanged skips emissions that repeat the previous key set.
     */
    init {
        repositoryScope.launch {
            cleanExpiredAndDemoStatuses()
            StatusContactKeysFlow(contactDao.getAllContactsFlow())
                .distinctUntilChanged()
                .collect(StatusSyncCollector(this@StatusRepository, this))
        }
    }

    /**
     * Cancelling the scope stops the contact collector and any background broadcast, download or
     * dispatch launched in it, and later launches in it never start.
     */
    internal fun close() = repositoryScope.cancel()

    /**
     * Database removal happens in a transaction that returns the media paths; files are deleted
     * only after it commits, so a rollback never leaves rows pointing at deleted files. With now =
     * 100_000_000 the cutoff is 100_000_000 - 86_400_000 = 13_600_000.
     */
    internal suspend fun cleanExpiredAndDemoStatuses(): Unit = withContext(Dispatchers.IO) {
        try {
            // Statuses older than 24 hours are expired
            val expiration = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            // Canonical form makes the parent comparison below work even when paths contain
            // symlinks or "..".
            val root = File(context.filesDir, "statuses").canonicalFile

            val mediaPaths = database.withTransaction {
                ExpiredStatusCleanupStep(this@StatusRepository, expiration).run()
            }

            // Paths that are remote URLs or sit in subdirectories resolve to a different parent
            // and are left alone.
            mediaPaths.forEach { path ->
                val file = File(path).canonicalFile
                // Only delete files that sit directly inside the statuses directory
                if (file.parentFile == root) {
                    file.delete()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate; any other failure is only logged so reads and posts
            // still proceed.
            throw error
        } catch (error: Exception) {
            android.util.Log.e("StatusRepo", "Failed to clean expired/demo statuses", error)
        }
    }

    /**
     * onStart runs the purge before Room's query starts, so the first emission never includes
     * statuses removed by it.
     */
    fun getMyStatusesFlow(): Flow<List<StatusEntity>> = statusDao.getMyStatusesFlow()
        .onStart { cleanExpiredAndDemoStatuses() }

    /**
     * The download step is launched and not awaited; only the purge finishes before collection
     * starts.
     */
    fun getRecentStatusesFlow(): Flow<List<StatusEntity>> = statusDao.getRecentStatusesFlow()
        .onStart {
            repositoryScope.launch { RecentStatusDownloadStep(this@StatusRepository).run() }
            cleanExpiredAndDemoStatuses()
        }

    /**
     * Purging before the lookup keeps expired rows out of the result.
     */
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
     * A stored value that is no longer one of the allowed reactions reads as null.
     */
    fun reaction(statusId: String): String? = securePreferences.backupValue("status_reaction_$statusId")?.takeIf { it in StatusProtocol.reactions }

    fun viewers(statusId: String): Flow<List<StatusViewer>> = ViewersMapFlow(statusDao.observeStatus(statusId))

    /**
     * Runs on the caller's dispatcher. A missing status throws IllegalStateException; an own or
     * already-liked status throws IllegalArgumentException.
     */
    suspend fun likeStatus(statusId: String) {
        val status = statusDao.getStatusById(statusId)
            ?: throw IllegalStateException("Status is no longer available")
        if (status.userId == SelfId || hasLiked(statusId)) throw IllegalArgumentException("Status already liked")
        val recipient = contactDao.getContactByPin(status.userId)
            ?: contactDao.getContactByUserId(status.userId)
            ?: throw IllegalStateException("Contact is no longer available")
        // Version 1 and later get a queued reaction that expires 86_400_000 ms after posting, e.g.
        // timestamp 5_000 gives 86_405_000.
        if (status.engagementVersion >= 1) {
            chatRepository.queueStatusReaction(
                recipient = recipient.userId.ifBlank { recipient.pin },
                statusId = status.id,
                expiresAtMillis = status.timestamp + 86400000L
            )
        } else {
            // Authors on the oldest protocol only understand a plain text reply.
            reply(statusId, "Liked your status \u2764\ufe0f")
        }
        // Recorded only after queueing or the reply succeeded, so a failure leaves the like
        // retryable.
        securePreferences.markStatusLiked(statusId)
    }

    /**
     * Any failed precondition throws with a message meant for the user, and nothing is stored.
     */
    suspend fun reply(statusId: String, text: String, reaction: String? = null) {
        withContext(Dispatchers.IO) {
            val status = statusDao.getStatusById(statusId)
                ?.takeIf { it.userId != SelfId && StatusProtocol.active(it, System.currentTimeMillis()) }
                ?: throw IllegalStateException("This status has expired or was removed.")
            val contact = statusReplyContact(status.userId)
                ?: throw IllegalStateException("This contact is unavailable. Check your connection and try again.")
            // Both the pin and the userId are checked, because either one may have been used to
            // block.
            if (securePreferences.isBlocked(contact.pin) || securePreferences.isBlocked(contact.userId)) {
                throw IllegalArgumentException("This contact is blocked.")
            }
            // The trimmed text must be 1 to 16384 characters long; an unknown reaction is also
            // rejected here, with the same "Enter a reply." message.
            val safeText = text.trim().takeIf { it.isNotEmpty() && it.length <= 16384 && (reaction == null || reaction in StatusProtocol.reactions) }
                ?: throw IllegalArgumentException("Enter a reply.")
            val payload = StatusReply(
                statusId = status.id,
                ownerId = contact.userId.ifBlank { contact.pin },
                statusType = status.type,
                summary = StatusProtocol.summary(status),
                postedAt = status.timestamp,
                text = safeText,
                reaction = reaction
            )
            // Authors on engagement version 2 or later get the durable delivery path.
            if (!chatRepository.sendStatusReply(
                    contact = contact,
                    payload = payload,
                    durableProtocol = status.engagementVersion >= 2
                )
            ) {
                throw IllegalStateException("Could not send your reply. Please try again.")
            }
            // The reaction is saved only after a successful send, so reaction() reflects what was
            // actually delivered.
            if (reaction != null) securePreferences.saveBackupValue("status_reaction_$statusId", reaction)
        }
    }

    /**
     * A local miss triggers one contact refresh and a single retry; a second miss returns null.
     */
    private suspend fun statusReplyContact(ownerId: String): ContactEntity? {
        findContact(ownerId)?.let { return it }
        chatRepository.refreshContactsForStatusReply()
        return findContact(ownerId)
    }

    /**
     * Pin lookup comes before userId; a contact without a public key counts as not found.
     */
    private suspend fun findContact(ownerId: String): ContactEntity? =
        (contactDao.getContactByPin(ownerId) ?: contactDao.getContactByUserId(ownerId))
            ?.takeIf { it.publicKeyHex.isNotBlank() }

    /**
     * Returns quietly for missing, expired or own statuses and for unknown contacts.
     */
    suspend fun screenshot(statusId: String) {
        withContext(Dispatchers.IO) {
            val status = statusDao.getStatusById(statusId)
                ?.takeIf { it.userId != SelfId && StatusProtocol.active(it, System.currentTimeMillis()) }
                ?: return@withContext
            val contact = contactDao.getContactByPin(status.userId)
                ?: contactDao.getContactByUserId(status.userId)
                ?: return@withContext
            // Version 2 authors get a queued screenshot notice that expires one day after posting.
            if (status.engagementVersion >= 2) {
                chatRepository.queueStatusScreenshot(
                    recipient = contact.userId.ifBlank { contact.pin },
                    statusId = status.id,
                    expiresAtMillis = status.timestamp + 86400000L
                )
                return@withContext
            }
            // The text fallback goes through reply, which repeats its own contact and block checks
            // and throws on failure, unlike the quiet returns above.
            reply(statusId, "Took a screenshot of your status")
        }
    }

    /**
     * Each active own status is re-broadcast in turn, and each broadcast takes publicationLock;
     * peer limits delivery to that contact.
     */
    suspend fun syncActiveStatuses(peer: String? = null) {
        statusDao.getMyStatuses()
            .filter { StatusProtocol.active(it, System.currentTimeMillis()) }
            .forEach { status -> broadcastStatusToContacts(status, peer) }
    }

    /**
     * Text statuses have no media, so the later broadcast has nothing to upload.
     */
    suspend fun postTextStatus(text: String, backgroundColor: Long = 0, fontIndex: Int = 0): StatusEntity = withContext(Dispatchers.IO) {
        cleanExpiredAndDemoStatuses()
        val displayName = securePreferences.getDisplayName() ?: "My Status"
        val profilePhoto = securePreferences.getProfilePhoto()
        val id = UUID.randomUUID().toString()
        val preliminaryStatus = StatusEntity(
            id = id,
            userId = "MY_STATUS",
            userName = displayName,
            userAvatarUri = profilePhoto,
            type = "TEXT",
            text = text,
            backgroundColor = backgroundColor,
            fontIndex = fontIndex,
            timestamp = System.currentTimeMillis(),
            durationSeconds = 6
        )

        // Publication time is assigned under the lock so own statuses get distinct, increasing timestamps.
        val statusEntity = publicationLock.withLock {
            val publishedAt = nextPublicationTime()
            preliminaryStatus.copy(
                timestamp = publishedAt
            ).also { statusDao.insertStatus(it) }
        }
        // Broadcast is launched in the repository scope so the caller returns at once; it reloads
        // the row by id, so a status deleted before it runs is not sent.
        repositoryScope.launch {
            broadcastStatusToContacts(statusEntity, null)
        }
        statusEntity
    }

    /**
     * Durations below 3 seconds are raised to 3, e.g. 1 becomes 3; the single item must come back
     * as exactly one status.
     */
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
            userId = "MY_STATUS",
            userName = displayName,
            userAvatarUri = profilePhoto,
            type = "AUDIO",
            mediaUri = audioUri,
            caption = caption,
            backgroundColor = backgroundColor,
            timestamp = System.currentTimeMillis(),
            durationSeconds = durationSeconds.coerceAtLeast(3)
        )

        publishNewMediaStatuses(listOf(preliminaryStatus)).single()
    }

    /**
     * Wraps the media in a one-item batch; single() throws unless the batch yields exactly one
     * status.
     */
    suspend fun postMediaStatus(
        mediaUri: String,
        type: String,
        caption: String? = null,
        doodleOverlayUri: String? = null,
        isHd: Boolean = false,
        durationSeconds: Int = 5
    ): StatusEntity {
        val item = StatusMediaItem(
            uri = mediaUri,
            type = type,
            doodleOverlayUri = doodleOverlayUri,
            durationSeconds = durationSeconds
        )
        return postMediaBatch(listOf(item), caption, isHd).single()
    }

    // Keeps own publication times strictly after the latest own status found within the next 299 seconds.
    private suspend fun nextPublicationTime(): Long {
        val now = System.currentTimeMillis()
        return maxOf(
            now,
            (statusDao.getLatestOwnTimestamp(now + 299_000L) ?: 0L) + 1L
        )
    }

    /**
     * Publishes new media statuses, staging their files first.
     */
    suspend fun publishNewMediaStatuses(entities: List<StatusEntity>): List<StatusEntity> {
        // Staging, uploads, timestamp choice and database writes all happen under the lock, so
        // concurrent posts publish one after another.
        publicationLock.withLock {
            // Holds only the files copied during this call, so a failure deletes those and never
            // the caller's originals.
            val stagedFiles = mutableListOf<java.io.File>()
            try {
                // An entity without mediaUri fails checkNotNull and aborts the whole batch.
                // Uploads happen here, before anything is written to the database.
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
                // The time is taken after all uploads, so it reflects when the batch is ready, not
                // when it was picked.
                val createdAt = nextPublicationTime()
                val contacts = contactDao.getAllContacts()
                val published = database.withTransaction {
                    publishPreparedStatuses(
                        prepared = posted,
                        firstTimestamp = createdAt,
                        contacts = contacts
                    )
                }
                // Send scheduled messages that have come due.
                repositoryScope.launch { chatRepository.dispatchDueScheduledMessages() }
                // Returning inside withLock leaves the function and releases the lock.
                return published
            } catch (error: Exception) {
                // NonCancellable lets cleanup finish even when the failure is itself a
                // cancellation; the error is then rethrown.
                withContext(NonCancellable) { cleanUpUnpublishedFiles(stagedFiles, entities) }
                throw error
            }
        }
    }

    /**
     * Returns remote sources unchanged; otherwise makes sure the media lives in the statuses
     * directory (copying it there if needed), validates it and returns its local path.
     */
    private fun stageStatusFile(
        source: String,
        mediaType: String,
        createdFiles: MutableList<File>
    ): String {
        // A bare absolute path becomes a file URI; anything else is parsed as given.
        val sourceUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
        // Remote sources are passed through without being copied or checked.
        if (sourceUri.scheme == "https" || sourceUri.scheme == "http") return source

        // Only a file URI yields a local file; content URIs always go through a copy.
        val localFile = sourceUri.path
            ?.takeIf { sourceUri.scheme == "file" }
            ?.let(::File)
        val statusDirectory = File(context.filesDir, "statuses")
        // Types not listed, IMAGE included, get a jpg extension.
        val extension = when (mediaType) {
            "GIF" -> "gif"
            "AUDIO" -> "m4a"
            "VIDEO" -> "mp4"
            "OVERLAY" -> "png"
            else -> "jpg"
        }
        // A file already directly in the statuses directory is reused; anything else is copied and
        // recorded, e.g. a content URI becomes statuses/status_<millis>_<uuid>.jpg.
        val file = when {
            localFile != null && localFile.canonicalFile.parentFile == statusDirectory.canonicalFile -> localFile
            else -> copyStatusFile(sourceUri, extension).also(createdFiles::add)
        }
        // Applies to reused and copied files alike. Audio gets no check beyond this one.
        check(file.isFile && file.length() > 0L) {
            "The status media file is empty. Select it again and retry."
        }
        when (mediaType) {
            "OVERLAY",
            "GIF",
            "IMAGE" -> {
                // Only the header is decoded; an unreadable image leaves the width and height at
                // -1, which fails the check below.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                // A GIF must really decode as image/gif, not just carry the name.
                check(
                    bounds.outWidth > 0 && bounds.outHeight > 0 &&
                        (mediaType != "GIF" || bounds.outMimeType == "image/gif")
                ) { "Could not read this status image. Select it again and retry." }
            }
            "VIDEO" -> {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(file.path)
                    // The first track with a video MIME type is used, and audio-only files fail
                    // here.
                    val track = (0 until extractor.trackCount).firstOrNull { index ->
                        extractor.getTrackFormat(index).getString(
                            android.media.MediaFormat.KEY_MIME
                        ).orEmpty().startsWith("video/")
                    } ?: throw IllegalStateException("No video was found in the selected file.")
                    extractor.selectTrack(track)
                    // After selecting the track, sampleTrackIndex is -1 when there is no sample to
                    // read.
                    check(extractor.sampleTrackIndex == track) {
                        "The video has no playable frames."
                    }
                } catch (error: Exception) {
                    // Every failure in this block, including the two above, becomes
                    // IllegalArgumentException with one user-facing message.
                    throw IllegalArgumentException(
                        "Could not read this status video. Select it again and retry.",
                        error
                    )
                } finally {
                    // The extractor holds native resources, so it is released on every path.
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
        // Unknown ids are ignored.
        val status = statusDao.getStatusById(statusId) ?: return@withContext
        // A status exactly 86_400_000 ms old already counts as expired and is not marked.
        if (status.userId == "MY_STATUS" ||
            status.timestamp <= System.currentTimeMillis() - 86_400_000L
        ) return@withContext
        // The status is marked seen even when no contact is found below.
        statusDao.markAsSeen(statusId)
        val contact = contactDao.getContactByPin(status.userId) ?: contactDao.getContactByUserId(status.userId)
            ?: return@withContext
        if (status.engagementVersion >= 1) {
            chatRepository.queueStatusView(
                contact.userId.ifBlank { contact.pin },
                status.id,
                status.timestamp + 86_400_000L
            )
        }
        // Every call for a liked status queues the reaction again with the same status id and
        // expiry.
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
        // Ids of other people's statuses are ignored.
        val status = statusDao.getStatusById(statusId)?.takeIf { it.userId == "MY_STATUS" } ?: return@withContext
        statusDao.deleteStatus(statusId)
        val statusesDir = File(context.filesDir, "statuses")
        localStatusMediaFile(statusesDir, status.mediaUri)?.delete()
        localStatusMediaFile(statusesDir, status.doodleOverlayUri)?.delete()
        // Sent after the local delete; broadcastStatusDeletion logs failures and does not rethrow.
        broadcastStatusDeletion(statusId)
    }

    /** Clears the user's own local statuses and removes their staged media. */
    suspend fun clearMyStatuses(): Unit = withContext(Dispatchers.IO) {
        // The list is read before clearing so the media paths and ids are still known afterwards.
        val statuses = statusDao.getMyStatuses()
        statusDao.clearMyStatuses()
        statuses.forEach {
            localStatusMediaFile(File(context.filesDir, "statuses"), it.mediaUri)?.delete()
            localStatusMediaFile(File(context.filesDir, "statuses"), it.doodleOverlayUri)?.delete()
            broadcastStatusDeletion(it.id)
        }
    }

    @Synchronized
    private fun generateTempKeys(): Triple<String, String, String> {
        // Fresh random 32-byte key and 16-byte IV, hex-encoded; the third value is always empty.
        val keyBytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
        val ivBytes = ByteArray(16).apply { SecureRandom().nextBytes(this) }
        return Triple(keyBytes.toHexString(), ivBytes.toHexString(), "")
    }

    /**
     * Every failure except cancellation yields null; preparePublication turns null into an error
     * with a user-facing message.
     */
    private suspend fun uploadStatusFileToServer(localPathOrUri: String, mimeType: String): StatusAttachment? = withContext(Dispatchers.IO) {
        // Holds the encrypted bytes and is deleted in finally, whatever happens.
        val tempFile = File.createTempFile("status_upload_", ".bin", context.cacheDir)
        try {
            val localFile = when {
                localPathOrUri.startsWith("/") -> File(localPathOrUri)
                localPathOrUri.startsWith("file://") -> File(Uri.parse(localPathOrUri).path ?: "")
                localPathOrUri.startsWith("content://") -> {
                    val ext = when {
                        mimeType.contains("video") -> "mp4"
                        mimeType.contains("gif") -> "gif"
                        else -> "jpg"
                    }
                    // saveMediaToCache returns the URI string when copying fails, so the File
                    // built here does not exist and the check below returns null.
                    val cachePath = saveMediaToCache(Uri.parse(localPathOrUri), ext)
                    File(cachePath)
                }
                else -> null
            }

            // Unknown schemes also reach this branch, as a null file.
            if (localFile == null || !localFile.exists() || localFile.length() == 0L) {
                Log.w("StatusRepo", "File for status upload does not exist or empty: $localPathOrUri")
                return@withContext null
            }

            val userId = securePreferences.getUserId() ?: ""
            // userId is preferred; the pin is the fallback, and the value is empty when neither is
            // set.
            val ownerPin = userId.ifBlank { securePreferences.getPin() ?: "" }
            val pipeline = MediaSecurityPipeline(context)
            
            // The key, IV and hash sent to contacts come from this result; only the encrypted temp
            // file is uploaded.
            val encryptionResult = pipeline.encryptMediaStream(localFile.inputStream(), tempFile, true)

            val requestFile = tempFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            // The part is always named status.bin with an octet-stream type, so the original name
            // and format are not sent.
            val filePart = MultipartBody.Part.createFormData("file", "status.bin", requestFile)
            val pinBody = ownerPin.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = mediaApi.uploadMedia(
                file = filePart,
                userId = pinBody,
                purpose = "status"
            )

            val body = response.body()
            if (response.isSuccessful && body != null) {
                // When remoteStatusMediaUrl returns null, error throws, and the generic catch
                // below turns that into null.
                return@withContext StatusAttachment(
                    url = remoteStatusMediaUrl(body.url) ?: error("Required value was null."),
                    keyHex = encryptionResult.keyHex,
                    ivHex = encryptionResult.ivHex,
                    sha256Hex = encryptionResult.sha256Hex
                )
            } else {
                Log.e("StatusRepo", "Failed to upload status file: code=${response.code()}")
                return@withContext null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("StatusRepo", "Exception uploading status file", e)
            return@withContext null
        } finally {
            tempFile.delete()
        }
    }

    internal suspend fun broadcastStatusToContacts(myStatus: StatusEntity, onlyToPin: String? = null): Unit = withContext(Dispatchers.IO) {
        // Holding the lock keeps a broadcast from overlapping a new post's timestamp choice and
        // writes.
        publicationLock.withLock {
        try {
            // The row is reloaded so a status deleted or expired since it was queued is not sent.
            val currentStatus = statusDao.getStatusById(myStatus.id) ?: return@withContext
            if (currentStatus.userId != "MY_STATUS" || !StatusProtocol.active(currentStatus, System.currentTimeMillis())) {
                return@withContext
            }
            val allContacts = contactDao.getAllContacts()
            // May upload media, and does so while the lock is held.
            val payload = preparePublication(currentStatus)

            database.withTransaction {
            StatusBroadcastStep(this@StatusRepository, currentStatus, payload, allContacts, onlyToPin).run()
            }
            // Dispatch is launched only after the transaction commits, so it sees the new
            // messages.
            repositoryScope.launch { StatusDispatchStep(this@StatusRepository).run() }


        } catch (e: CancellationException) {
            // Other failures are only logged; callers see no error.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting status update", e)
        }
        }
    }

    /**
     * Encrypted attachments from a stored publication are reused, so a rebroadcast does not upload
     * again; unparsable JSON counts as absent and triggers new uploads.
     */
    private suspend fun preparePublication(myStatus: StatusEntity): StatusUpdateDto {
        val existing = myStatus.publicationJson?.let {
            runCatching { gson.fromJson(it, StatusUpdateDto::class.java) }
                .getOrNull()
        }

        var encryptedMedia = existing?.encryptedMedia
        var encryptedOverlay = existing?.encryptedOverlay

        val mediaUri = myStatus.mediaUri
        if (encryptedMedia == null && mediaUri != null) {
            // Types not listed pick GIF or JPEG from the file extension, ignoring case.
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

        // Sender name, pin and avatar are read at send time, and the payload always advertises
        // engagement version 2.
        return StatusUpdateDto(
            id = myStatus.id,
            senderPin = securePreferences.getPin() ?: "",
            userName = securePreferences.getDisplayName() ?: "Contact",
            userAvatarUri = securePreferences.getProfilePicRemoteUrl(),
            type = myStatus.type,
            text = myStatus.text,
            caption = myStatus.caption,
            backgroundColor = myStatus.backgroundColor,
            fontIndex = myStatus.fontIndex,
            isHd = myStatus.isHd,
            timestamp = myStatus.timestamp,
            durationSeconds = myStatus.durationSeconds,
            engagementVersion = 2,
            encryptedMedia = encryptedMedia,
            encryptedOverlay = encryptedOverlay,
        )
    }

    suspend fun savePublication(status: StatusEntity, dto: StatusUpdateDto, contacts: List<ContactEntity>, forcePeer: String? = null) {
        val payload = gson.toJson(dto)
        // Below version 2 the set starts empty each time, so every shareable contact gets the
        // update again; otherwise it is parsed from sharedWithJson, and bad JSON gives an empty
        // set.
        val sharedWith: MutableSet<String> = if (status.engagementVersion < 2) {
            mutableSetOf()
        } else {
            runCatching { gson.fromJson(status.sharedWithJson, Array<String>::class.java).toMutableSet() }
                .getOrDefault(mutableSetOf())
        }
        // forcePeer is sent to even when already in sharedWith.
        contacts.filter { contact ->
            StatusProtocol.canShare(securePreferences, contact) && (contact.userId !in sharedWith || contact.userId == forcePeer)
        }.forEach { contact ->
            // Control message expires one day after the status timestamp
            val message = StatusProtocol.control(contact.userId, "STATUS_UPDATE", status.id, "STATUS_UPDATE::$payload", status.timestamp + 86400000L, status.timestamp.coerceAtMost(System.currentTimeMillis()))
            // A message whose id is already stored is not inserted again, but the contact is still
            // added to sharedWith.
            if (database.messageDao().getMessageById(message.messageId) == null) database.messageDao().insertMessage(message)
            sharedWith += contact.userId
        }
        // The payload and the updated recipient set are saved together for later rebroadcasts.
        statusDao.savePublication(status.id, payload, gson.toJson(sharedWith))
    }

    private suspend fun broadcastStatusDeletion(statusId: String) {
        withContext(Dispatchers.IO) {
            try {
                val contacts = contactDao.getAllContacts()
                // Each send has its own try, so one failing contact does not stop the rest;
                // contacts with neither id are skipped.
                contacts.forEach { contact ->
                    // Use userId if available, fall back to pin
                    val targetPin = if (contact.userId.isNotBlank()) contact.userId else contact.pin
                    if (targetPin.isNotBlank()) {
                        try {
                            chatRepository.sendStatusDeletion(targetPin, statusId)
                        } catch (e: Exception) {
                            android.util.Log.e("StatusRepo", "Failed to broadcast status deletion to $targetPin", e)
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("StatusRepo", "Error broadcasting status deletion", e)
            }
        }
    }

    /** Copies picked media into app-private storage; returns the source URI string if copying fails. */
    suspend fun saveMediaToCache(sourceUri: Uri, extension: String): String = withContext(Dispatchers.IO) {
        try {
            copyStatusFile(sourceUri, extension).absolutePath
        } catch (e: Exception) {
            Log.w("StatusRepo", "Could not copy status media", e)
            sourceUri.toString()
        }
    }

    private fun copyStatusFile(sourceUri: Uri, extension: String): File {
        val dir = File(context.filesDir, "statuses")
        dir.mkdirs()
        // The millisecond time plus a random UUID keeps names unique even within the same
        // millisecond.
        val target = File(dir, "status_${System.currentTimeMillis()}_${UUID.randomUUID()}.$extension")
        try {
            // File and scheme-less URIs are opened directly; other schemes go through the
            // ContentResolver, which may return null and trigger the error.
            val input = if (sourceUri.scheme == "file" || sourceUri.scheme == null) {
                FileInputStream(File(sourceUri.path ?: sourceUri.toString()))
            } else {
                context.contentResolver.openInputStream(sourceUri)
            } ?: error("Could not read status media. Select it again and retry.")
            input.use { source -> target.outputStream().use { dest -> source.copyTo(dest) } }
            // A zero-byte copy counts as a failure, like an unreadable source.
            if (target.length() <= 0L) error("The status media file is empty. Select it again and retry.")
            return target
        } catch (e: Exception) {
            // The partial target is removed on any failure before the error is rethrown.
            target.delete()
            throw e
        }
    }
}

/**
 * Matches the "MY_STATUS" literal written into own status rows elsewhere here; the two must stay
 * equal.
 */
private const val SelfId = "MY_STATUS"
