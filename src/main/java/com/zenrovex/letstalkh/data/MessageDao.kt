/*
 * Declares the Room data-access interface for stored messages, used for chat threads, scheduling,
 * trash, reactions, edits and the home screen list. Most members are abstract queries. A few
 * default methods marked @Transaction chain those queries, so that a check or update and the
 * insert of a follow-up message commit together or roll back together. The conditional chains read
 * the Int result of the abstract update and only treat exactly 1 as success. Paging sources feed
 * thread and search views, flows push live updates to observers, and one large query builds each
 * home preview row from contacts, unread counts, aliases and the latest message.
 */
package com.zenrovex.letstalkh.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    // Applies a member's reaction to a group message that still accepts reactions.
    @Transaction
    suspend fun applyGroupReaction(
        id: String,
        groupId: String,
        member: String,
        emoji: String,
        changedAt: Long
    ) {
        // A missing message ends the call quietly, with nothing written and no error raised.
        val message = getMessageById(id) ?: return
        // Both checks use the row loaded inside this transaction. That keeps the membership and
        // reaction rules from changing between the check and the write below.
        if (message.peerId != groupId || !MessageReactions.canReact(message)) return
        // The current encoded peerReaction is merged with this member's emoji and change time. The
        // result then replaces the stored value in full.
        val encoded = GroupReactions.apply(message.peerReaction, member, emoji, changedAt)
        storeGroupReactions(id, encoded)
    }

    /**
     * Callers in this interface treat a return of exactly 1 as an applied edit. reportProof is
     * null unless the caller supplies one.
     */
    suspend fun applyMessageEdit(
        messageId: String,
        content: String,
        editedAt: Long,
        outgoing: Boolean,
        now: Long,
        type: String,
        reportProof: String? = null
    ): Int

    suspend fun applyReaction(
        id: String,
        emoji: String,
        changedAt: Long,
        local: Boolean,
        now: Long
    ): Int

    /**
     * Text edits reuse the general edit path with type fixed to "TEXT" and no reportProof.
     */
    suspend fun applyTextEdit(
        messageId: String,
        content: String,
        editedAt: Long,
        outgoing: Boolean,
        now: Long
    ): Int = applyMessageEdit(messageId, content, editedAt, outgoing, now, "TEXT")

    suspend fun cancelScheduledMessage(messageId: String)

    /**
     * Its count decides whether claimGhostAndQueueReceipt queues anything.
     */
    suspend fun claimGhost(id: String): Int

    // Queues the receipt only when the ghost was actually claimed.
    @Transaction
    suspend fun claimGhostAndQueueReceipt(id: String, receipt: MessageEntity): Boolean {
        // Any count other than 1, including 0, counts as not claimed. The receipt is then not
        // inserted and false is returned, so a repeated claim queues no second receipt.
        if (claimGhost(id) != 1) return false
        insertMessage(receipt)
        return true
    }

    suspend fun clearAutoTranslations(id1: String, id2: String)

    /**
     * since defaults to Long.MIN_VALUE, the smallest Long, so omitting it passes no lower bound.
     */
    suspend fun clearVisibleThread(aliases: List<String>, now: Long, since: Long = Long.MIN_VALUE)

    suspend fun countFadeNotices(aliases: List<String>): Int

    suspend fun deferReceiptRetry(messageId: String, retryAt: Long)

    suspend fun deleteMessages(messageIds: List<String>)

    suspend fun deleteMessagesForever(messageIds: List<String>)

    suspend fun deleteThread(peerId: String)

    suspend fun deleteThreadForIds(id1: String, id2: String)

    // Queues the control message only when the edit was applied.
    @Transaction
    suspend fun editAndQueueControl(
        messageId: String,
        content: String,
        editedAt: Long,
        receipt: MessageEntity?,
        type: String = "TEXT"
    ): Int {
        // The edit is always marked outgoing. now comes from the wall clock at call time, apart
        // from the caller's editedAt.
        val result = applyMessageEdit(messageId, content, editedAt, true, System.currentTimeMillis(), type)
        // A null receipt still lets the edit stand; only the queued message is skipped. A failed
        // edit queues nothing.
        if (result == 1 && receipt != null) {
            insertMessage(receipt)
        }
        // The raw count is returned so callers can tell whether the edit took effect.
        return result
    }

    suspend fun emptyTrash()

    suspend fun eraseEphemeral(id: String)

    suspend fun getAllMessages(): List<MessageEntity>

    fun getAllMessagesFlow(): Flow<List<MessageEntity>>

    fun getAllStarredMessagesFlow(): Flow<List<MessageEntity>>

    suspend fun getDueScheduledMessages(now: Long): List<MessageEntity>

    suspend fun getExpiredMessages(now: Long): List<MessageEntity>

    suspend fun getIncomingMessageIds(id1: String, id2: String): List<String>

    suspend fun getInterruptedMediaDrafts(): List<String>

    suspend fun getMessageById(messageId: String): MessageEntity?

    suspend fun getMessageStatus(messageId: String): String?

    fun getMessagesForPeerFlow(peerId: String): Flow<List<MessageEntity>>

    suspend fun getNextScheduledAt(): Long?

    suspend fun getPreparingScheduledIds(): List<String>

    fun getScheduledMessagesFlow(): Flow<List<MessageEntity>>

    fun getStarredMessages(peerId: String): Flow<List<MessageEntity>>

    @Transaction
    @Query("""
        SELECT * FROM messages 
        WHERE visibility = 'ACTIVE' 
        AND ((senderId = 'ME' AND recipientId = :peerId) OR senderId = :peerId)
        ORDER BY isPinned DESC, timestamp DESC
    """)
    fun getThreadWithUser(peerId: String): PagingSource<Int, MessageEntity>

    fun getThreadWithUserIds(id1: String, id2: String): PagingSource<Int, MessageEntity>

    /**
     * Rows in a folder appear here even when their visibility is not TRASHED. All matches are
     * sorted newest first.
     */
    @Query("SELECT * FROM messages WHERE visibility = 'TRASHED' OR folderId IS NOT NULL ORDER BY timestamp DESC")
    fun getTrashedMessagesFlow(): Flow<List<MessageEntity>>

    suspend fun getUnreadIncomingMessageIds(id1: String, id2: String): List<String>

    suspend fun getUnreadIncomingMessages(id1: String, id2: String): List<MessageEntity>

    suspend fun hasRetainedMediaReference(hash: String, excluding: String = ""): Boolean

    // Stores the broadcast parent first, then each child.
    @Transaction
    suspend fun insertBroadcastBatch(parent: MessageEntity, children: List<MessageEntity>) {
        // The parent is written before any child, all in one transaction, so a failure on any
        // child also rolls back the parent.
        insertMessage(parent)
        for (child in children) {
            insertMessage(child)
        }
    }

    suspend fun insertMessage(message: MessageEntity)

    suspend fun markGroupReceiptSnapshot(messageId: String)

    suspend fun markIncomingMessagesRead(id1: String, id2: String)

    /**
     * sentAt defaults to the time of the call when the caller gives none.
     */
    suspend fun markScheduledDispatched(messageId: String, sentAt: Long = System.currentTimeMillis())

    suspend fun mediaCleanupCandidates(cutoff: Long? = null): List<MessageEntity>

    suspend fun messagePosition(aliases: List<String>, id: String, now: Long): Int

    suspend fun nukeAllMessages()

    /**
     * Every contact with threadDeleted = 0 can yield a row. Unread counts only include incoming,
     * non-temp messages that have not expired. expiresAt is compared with the current epoch
     * seconds times 1000, so it is read as milliseconds. UNREAD always counts, while DELIVERED
     * counts only for TEXT or MEDIA_ types. For example, two DELIVERED TEXT, one DELIVERED of
     * another type and one UNREAD give 3. For each visitorToken, the alias row with the highest id
     * is used, so outgoing messages sent to that alias are matched to the contact.
     */
    @Query(
        """
        SELECT
            c.id AS peerId,
            c.name AS name,
            c.customName AS customName,
            c.trustedIdentity AS trustedIdentity,
            c.isOffline AS isOffline,
            c.fadeNoticesEnabled AS fadeNoticesEnabled,
            c.notificationsEnabled AS notificationsEnabled,
            c.pinnedAt AS pinnedAt,
            c.unpinnedAt AS unpinnedAt,
            c.unreadCount AS contactUnreadCount,
            c.subscriptionTier AS subscriptionTier,
            c.staffRole AS staffRole,
            c.ownerFeature AS ownerFeature,
            c.threadDeleted AS threadDeleted,
            c.threadClearedAt AS threadClearedAt,
            c.presenceHiddenAt AS presenceHiddenAt,
            m.id AS latestId,
            COALESCE(m.content, '') AS latestContent,
            COALESCE(m.type, '') AS latestType,
            m.timestamp AS latestTimestamp,
            COALESCE(m.isOutgoing, 0) AS isOutgoing,
            COALESCE(m.status, '') AS status,
            COALESCE(unread.unreadMessageCount, 0) AS unreadMessageCount
        FROM contacts c
        LEFT JOIN (
            SELECT senderId AS threadId,
                   SUM(CASE 
                           WHEN status = 'DELIVERED' AND (type = 'TEXT' OR type LIKE 'MEDIA_%') THEN 1
                           WHEN status = 'UNREAD' THEN 1 
                           ELSE 0 
                       END) AS unreadMessageCount 
            FROM messages 
            WHERE isOutgoing = 0 AND (status = 'DELIVERED' OR status = 'UNREAD') AND isTemp = 0 AND (expiresAt IS NULL OR expiresAt > (CAST(strftime('%s', 'now') AS INTEGER) * 1000))
            GROUP BY senderId
            
            UNION
            
            SELECT recipientId AS threadId,
                   SUM(CASE 
                           WHEN status = 'DELIVERED' AND (type = 'TEXT' OR type LIKE 'MEDIA_%') THEN 1 
                           WHEN status = 'UNREAD' THEN 1
                           ELSE 0 
                       END) AS unreadMessageCount 
            FROM messages 
            WHERE isOutgoing = 0 AND (status = 'DELIVERED' OR status = 'UNREAD') AND isTemp = 0 AND (expiresAt IS NULL OR expiresAt > (CAST(strftime('%s', 'now') AS INTEGER) * 1000))
            GROUP BY recipientId
        ) unread ON unread.threadId = c.id
        LEFT JOIN (
            SELECT alias.visitorToken,
                   alias.aliasId
            FROM message_aliases AS alias
            INNER JOIN (
                SELECT visitorToken, MAX(id) AS latestAliasId
                FROM message_aliases
                GROUP BY visitorToken
            ) AS latest_alias
                ON alias.visitorToken = latest_alias.visitorToken
                AND alias.id = latest_alias.latestAliasId
        ) AS thread_alias
            ON thread_alias.visitorToken = c.visitorToken
        LEFT JOIN messages AS m
            ON m.id = COALESCE(
                (
                    SELECT id
                    FROM messages
                    WHERE threadClearedAt IS NULL
                        AND id = c.threadClearedAt
                        AND (
                            (senderId = c.id AND recipientId = 'ME')
                            OR (
                                senderId = 'ME'
                                AND COALESCE(thread_alias.aliasId, recipientId) = c.id
                            )
                        )
                ),
                (
                    SELECT id
                    FROM messages
                    WHERE (
                        (senderId = c.id AND recipientId = 'ME')
                        OR (
                            senderId = 'ME'
                            AND COALESCE(thread_alias.aliasId, recipientId) = c.id
                        )
                    )
                        AND (expiresAt IS NULL OR expiresAt > (CAST(strftime('%s', 'now') AS INTEGER) * 1000))
                        AND (
                            threadClearedAt IS NULL
                            OR timestamp > threadClearedAt
                            OR (timestamp = threadClearedAt AND id > c.threadClearedAt)
                            OR type IN (
                                'CONTEXTUAL_FETCH_CONTROL',
                                'CONTEXTUAL_CONSENT_REQUEST',
                                'CONTEXTUAL_CONSENT_RESPONSE'
                            )
                        )
                    ORDER BY
                        CASE
                            WHEN type = 'CONTEXTUAL_FETCH_CONTROL' THEN 0
                            WHEN type IN (
                                'CONTEXTUAL_CONSENT_REQUEST',
                                'CONTEXTUAL_CONSENT_RESPONSE'
                            ) THEN 1
                            ELSE 2
                        END ASC,
                        timestamp DESC,
                        id DESC
                    LIMIT 1
                )
            )
        WHERE c.threadDeleted = 0
            AND ((c.isOffline = 1 AND c.id != 'ME') OR c.isContextualAgent = 1 OR m.id IS NOT NULL)
        ORDER BY COALESCE(c.pinnedAt, c.unpinnedAt) DESC
    """
    )
    /**
     * The latest message is found in two steps. The first pick is a message whose id matches the
     * contact's threadClearedAt. Otherwise, the query takes the best unexpired thread message past
     * the clear point, where equal timestamps are split by id and contextual types skip the clear
     * check. The CONTEXTUAL_FETCH_CONTROL type ranks first, then consent requests and responses,
     * then the newest message. A contact needs one of these to show: offline and not ME, a
     * contextual agent, or a latest message. Rows are ordered by pinnedAt, else unpinnedAt,
     * descending, and SQLite puts rows with neither last.
     */
    fun observeHomeThreadPreviews(): Flow<List<HomeThreadPreview>>

    fun observeLetsNoteTimestamp(): Flow<Long?>

    fun observeMessage(id: String): Flow<MessageEntity?>

    fun observeMessages(ids: List<String>): Flow<List<MessageEntity>>

    fun observeThread(aliases: List<String>): Flow<List<MessageEntity>>

    suspend fun offlineMediaBatch(limit: Int, offset: Int): List<MessageEntity>

    suspend fun prepareScheduledMedia(id: String, content: String): Int

    suspend fun purgeStatusMessages()

    suspend fun purgeTrashOlderThan(cutoffTimestamp: Long)

    // Queues the control message only when the reaction was applied.
    @Transaction
    suspend fun reactAndQueueControl(
        id: String,
        emoji: String,
        changedAt: Long,
        receipt: MessageEntity?
    ): Int {
        // The reaction is applied as local, stamped with the current wall-clock time as now.
        val result = applyReaction(id, emoji, changedAt, true, System.currentTimeMillis())
        // Like the edit path, the control message is only queued when exactly one row changed, and
        // a null receipt skips only that insert.
        if (result == 1 && receipt != null) {
            insertMessage(receipt)
        }
        return result
    }

    suspend fun recoverInterruptedPreparation(id: String)

    /**
     * Unlike the other chains, this one inserts the receipt whatever eraseEphemeral changed,
     * because it has no count to check.
     */
    @Transaction
    suspend fun removeAndQueue(id: String, receipt: MessageEntity?) {
        eraseEphemeral(id)
        if (receipt != null) {
            insertMessage(receipt)
        }
    }

    suspend fun removePendingIdentityShare(peerId: String, prefix: String)

    suspend fun rescheduleMessage(id: String, sendAt: Long): Int

    suspend fun restoreMessages(messageIds: List<String>)

    suspend fun restoreThreadForIds(id1: String, id2: String)

    suspend fun retryBroadcastText(ids: List<String>, now: Long)

    /**
     * A null fromTime or untilTime leaves that end of the time range open.
     */
    fun searchThread(
        id1: String,
        id2: String,
        query: String,
        fromTime: Long? = null,
        untilTime: Long? = null
    ): PagingSource<Int, MessageEntity>

    suspend fun setStarred(messageId: String, starred: Boolean)

    suspend fun softDeleteMessages(messageIds: List<String>, deletedAt: Long)

    suspend fun softDeleteThreadForIds(id1: String, id2: String, deletedAt: Long)

    /**
     * This is the write step of applyGroupReaction, and it takes the whole encoded string.
     */
    suspend fun storeGroupReactions(id: String, encoded: String)

    suspend fun storeTranscript(id: String, original: String, transcript: String): Int

    suspend fun storeTranslation(id: String, original: String, translated: String)

    suspend fun threadCleanupCandidates(id1: String, id2: String): List<MessageEntity>

    suspend fun toggleStarred(messageId: String)

    suspend fun untranscribedRecent(aliases: List<String>): List<MessageEntity>

    suspend fun untranslatedRecent(id1: String, id2: String): List<MessageEntity>

    suspend fun updateGeneratedVoiceUri(messageId: String, generatedVoiceUri: String?)

    suspend fun updateMessageContent(messageId: String, content: String)

    suspend fun updateMessageStatus(messageId: String, newStatus: String)

    suspend fun updateMessageStatusIfHigher(messageId: String, newStatus: String)

    suspend fun updateMessageStatuses(messageIds: List<String>, newStatus: String)

    suspend fun updatePendingMediaContent(id: String, content: String): Int

    suspend fun updateTranslatedContent(messageId: String, translatedContent: String?)
}
