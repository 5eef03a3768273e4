/*
 * Stores broadcast lists and turns each broadcast send into one child message per recipient, tied
 * to a parent message in the broadcast's own thread. The parent's forwardedFrom field holds the
 * child ids, encoded by BroadcastDelivery. getMessagesFlow decodes those ids and folds the
 * children's content and statuses back into the parent it emits. stageBroadcast inserts parent and
 * children in one batch, then hands text children to ChatRepository's scheduled dispatch and media
 * children to its attachment sender. retryMessage reuses both of those paths.
 */
package com.zenrovex.letstalkh.data.repository

import android.util.Log
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaDraftItem
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao
import com.zenrovex.letstalkh.data.broadcast.BroadcastDelivery
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class BroadcastRepository @Inject constructor(
    private val databaseHolder: DatabaseHolder,
    private val chatRepository: ChatRepository,
    private val securePreferences: SecurePreferences,
    private val externalScope: CoroutineScope
) {
    companion object {
        private const val TAG = "BroadcastRepo"
        /**
         * Child ids are observed in chunks of at most this many, so each IN query stays small; for
         * example, 950 ids become three queries of 400, 400 and 150.
         */
        private const val SQLITE_IN_CHUNK_SIZE = 400
        /**
         * Content prefixes used to choose a media child as the parent's displayed content;
         * stageBroadcast writes children as LOCAL_MEDIA_MARKER followed by the draft JSON.
         */
        private const val MEDIA_MARKER = "letstalkh-media-v1:"
        private const val LOCAL_MEDIA_MARKER = "LOCAL_MEDIA::"
    }

    /**
     * DAOs are fetched from the holder on each call rather than kept in fields.
     */
    private fun getBroadcastDao(): BroadcastDao = databaseHolder.broadcastDao()
    private fun getMessageDao(): MessageDao = databaseHolder.messageDao()
    private fun getContactDao(): ContactDao = databaseHolder.contactDao()

    fun getAllBroadcastsFlow(): Flow<List<BroadcastEntity>> {
        // Before the database is initialized this returns a one-shot empty flow that completes, so
        // callers must collect again later to see real rows.
        if (!databaseHolder.isInitialized()) return flowOf(emptyList())
        return getBroadcastDao().getAllBroadcastsFlow()
    }

    /**
     * Returns null both when the id is unknown and when the lookup throws.
     */
    suspend fun getBroadcastById(broadcastId: String): BroadcastEntity? {
        return withContext(Dispatchers.IO) {
            if (!databaseHolder.isInitialized()) return@withContext null

            try {
                getBroadcastDao().getBroadcastById(broadcastId)
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching broadcast by id: $broadcastId", e)
                null
            }
        }
    }

    fun getBroadcastByIdFlow(broadcastId: String): Flow<BroadcastEntity?> {
        if (!databaseHolder.isInitialized()) return flowOf(null)
        return getBroadcastDao().getBroadcastByIdFlow(broadcastId)
    }

    fun getMessagesFlow(broadcastId: String): Flow<List<MessageEntity>> {
        if (!databaseHolder.isInitialized()) return flowOf(emptyList())

        // transformLatest cancels the previous children subscription whenever the parent list
        // changes, so child queries always match the current parents.
        return getMessageDao().getMessagesForPeerFlow(broadcastId)
            .transformLatest { parents ->
                val childIds = parents
                    .flatMap { BroadcastDelivery.children(it.forwardedFrom) }
                    .distinct()
                val childrenFlow = if (childIds.isEmpty()) {
                    flowOf(emptyList())
                } else {
                    // Each chunk is observed separately, and combine re-emits the flattened list
                    // whenever any chunk changes.
                    childIds.chunked(SQLITE_IN_CHUNK_SIZE)
                        .map { getMessageDao().observeMessages(it) }
                        .let { flows ->
                            combine(flows) { lists ->
                                lists.flatMap { it }
                            }
                        }
                }
                emitAll(
                    childrenFlow.map { children ->
                        val byId = children.associateBy { it.messageId }
                        parents.map { parent ->
                            val ids = BroadcastDelivery.children(parent.forwardedFrom)
                            // Ordinary parents with no encoded children pass through unchanged.
                            if (ids.isEmpty()) {
                                parent
                            } else {
                                // Children that no longer exist are dropped from items, but
                                // ids.size still goes to status; for 3 ids with 2 rows found,
                                // status receives 3 and two statuses.
                                val items = ids.mapNotNull { byId[it] }
                                // A remote-media child is preferred over a locally staged one; if
                                // neither exists, the parent keeps its own content.
                                val representative = items.firstOrNull {
                                    it.content.startsWith(MEDIA_MARKER)
                                } ?: items.firstOrNull {
                                    it.content.startsWith(LOCAL_MEDIA_MARKER)
                                }
                                parent.copy(
                                    content = representative?.content ?: parent.content,
                                    status = BroadcastDelivery.status(
                                        ids.size,
                                        items.map { it.status }
                                    )
                                )
                            }
                        }
                    }
                )
            }
    }

    suspend fun createBroadcast(selectedContacts: List<ContactEntity>): String {
        return withContext(Dispatchers.IO) {
            // The id is "broadcast_" plus the first 8 characters of a random UUID.
            val broadcastId = "broadcast_" + UUID.randomUUID().toString().take(8)
            val size = selectedContacts.size
            // Each member is stored by userId when present, otherwise by pin; stageBroadcast later
            // splits this comma-joined string.
            val recipientPins = selectedContacts.joinToString(",") {
                if (!it.userId.isNullOrBlank()) it.userId else it.pin
            }
            val names = selectedContacts.joinToString(", ") {
                if (it.displayName.isNullOrBlank()) it.pin else it.displayName
            }
            
            // An empty selection still creates a list named "0 contacts", but any later send to it
            // fails because it has no recipients.
            val entity = BroadcastEntity(
                broadcastId = broadcastId,
                name = "$size contacts",
                recipientPins = recipientPins,
                recipientNames = names,
                memberCount = size,
                createdAt = System.currentTimeMillis(),
                lastMessage = "You created a broadcast list with $size LetsTalkh contacts",
                lastTimestamp = System.currentTimeMillis()
            )
            
            getBroadcastDao().insertBroadcast(entity)
            Log.i(TAG, "Created broadcast list $broadcastId with $size recipients ($names)")
            broadcastId
        }
    }

    suspend fun deleteBroadcast(broadcastId: String) = withContext(Dispatchers.IO) {
        // Errors are only logged; if the first delete succeeds and the second throws, the list row
        // is gone but its thread messages remain.
        try {
            getBroadcastDao().deleteBroadcast(broadcastId)
            getMessageDao().deleteThread(broadcastId)
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting broadcast $broadcastId", e)
        }
    }

    suspend fun clearBroadcastMessages(broadcastId: String, lastDay: Boolean = false) =
        withContext(Dispatchers.IO) {
            try {
                chatRepository.clearVisibleChat(broadcastId, lastDay)
                // The list's preview is reset to an empty message with timestamp 0 after the
                // visible chat is cleared.
                getBroadcastDao().updateLastMessage(broadcastId, "", 0L)
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing broadcast messages for $broadcastId", e)
            }
        }

    suspend fun sendBroadcastTextMessage(
        broadcastId: String,
        text: String
    ) = stageBroadcast(broadcastId, text, emptyList())

    suspend fun sendBroadcastAttachments(
        broadcastId: String,
        caption: String,
        attachments: List<PendingMediaAttachment>
    ) = stageBroadcast(broadcastId, caption, attachments)

    suspend fun sendBroadcastLocation(broadcastId: String, point: SharedLocation) {
        // Only valid, non-live points are accepted; the encoded point travels as text with type
        // LOCATION.
        require(point.isValid && point.liveUntil == null)
        stageBroadcast(broadcastId, point.encode(), emptyList(), "LOCATION")
    }

    private suspend fun stageBroadcast(
        broadcastId: String,
        text: String,
        attachments: List<PendingMediaAttachment>,
        messageType: String = "TEXT"
    ) = withContext(Dispatchers.IO) {
        if (!databaseHolder.isInitialized()) error("Unlock the app and retry.")
        // A send needs either non-blank text or at least one attachment.
        require(text.isNotBlank() || attachments.isNotEmpty())
        val broadcast = getBroadcastDao().getBroadcastById(broadcastId)
            ?: error("Broadcast list no longer exists.")
        // Recipients are trimmed, blanks dropped and duplicates removed, so "a, b,,a" yields [a,
        // b].
        val recipients = broadcast.recipientPins.split(',')
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        if (recipients.isEmpty()) error("Add at least one recipient.")
        // The limit applies to the combined size of all attachments, not to each attachment
        // separately.
        if (attachments.sumOf { it.sizeBytes } > securePreferences.maxAttachmentBytes) {
            error("Attachments exceed your message size limit.")
        }

        val now = System.currentTimeMillis()
        val draft = attachments.takeIf { it.isNotEmpty() }?.let {
            MediaSendDraft(text.trim(), it.map { a ->
                MediaDraftItem(a.uri.toString(), a.fileName, a.mimeType, a.sizeBytes, a.kind)
            })
        }
        // Every child and the parent share this content: the trimmed text, or the marker plus the
        // JSON draft.
        val child = if (draft == null) text.trim()
            else LOCAL_MEDIA_MARKER + Gson().toJson(draft)
        val contactDao = getContactDao()
        // One child message per recipient; the recipient's user id is preferred over the pin.
        val children = recipients.map { pin ->
            val contact = contactDao.getContactByUserId(pin) ?: contactDao.getContactByPin(pin)
            MessageEntity(
                messageId = UUID.randomUUID().toString(),
                peerId = contact?.userId?.takeIf(String::isNotBlank) ?: pin,
                content = child,
                timestamp = now,
                isSentByMe = true,
                status = if (draft == null) "SCHEDULED" else "SENDING",
                type = if (draft == null) messageType else "MEDIA",
                scheduledAt = if (draft == null) now else null
            )
        }
        val childIds = children.map(MessageEntity::messageId)
        // The parent's stored status stays SENDING; getMessagesFlow derives the displayed status
        // from the children.
        val parent = MessageEntity(
            messageId = UUID.randomUUID().toString(),
            peerId = broadcastId,
            content = child,
            timestamp = now,
            isSentByMe = true,
            status = "SENDING",
            type = if (draft == null) messageType else "MEDIA",
            forwardedFrom = BroadcastDelivery.encode(childIds)
        )
        // Parent and children are written in one call before any sending starts, so every child id
        // referenced by the parent already has a row.
        getMessageDao().insertBroadcastBatch(parent, children)
        // The list preview shows the trimmed text, or "Media attachment" when only media is sent.
        getBroadcastDao().updateLastMessage(
            broadcastId,
            text.trim().ifBlank { "Media attachment" },
            now
        )
        if (draft == null) {
            // Launched in externalScope, so dispatch outlives the caller and this function returns
            // without waiting for it.
            externalScope.launch { chatRepository.dispatchDueScheduledMessages() }
        } else {
            // Media is sent one child at a time in the caller's coroutine, reusing each child's
            // messageId so ChatRepository updates the staged rows.
            children.forEach { message ->
                chatRepository.sendAttachments(
                    message.peerId,
                    "",
                    text,
                    attachments,
                    messageId = message.messageId
                )
            }
        }
    }

    /**
     * Unlike stageBroadcast, this does not check that the database is initialized, and it returns
     * silently when the parent is missing.
     */
    suspend fun retryMessage(parentId: String) {
        val dao = getMessageDao()
        val parent = dao.getMessageById(parentId) ?: return
        val childIds = BroadcastDelivery.children(parent.forwardedFrom)
        // Text children are queued again; media children are retried only when failed or interrupted.
        dao.retryBroadcastText(childIds, System.currentTimeMillis())
        // Each child is loaded on its own, and only media children in a failed or interrupted
        // state are handed to the media retry.
        childIds.forEach { id ->
            val child = dao.getMessageById(id)
            if (child?.type == "MEDIA" &&
                child.status in setOf("FAILED", "PREPARATION_INTERRUPTED")
            ) {
                chatRepository.retryMediaMessage(id)
            }
        }
        // Here dispatch runs in the caller's coroutine, so the call returns only after the due
        // text children have been processed.
        chatRepository.dispatchDueScheduledMessages()
    }
}
