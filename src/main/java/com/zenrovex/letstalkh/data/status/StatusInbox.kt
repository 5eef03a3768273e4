/*
 * Stores and revokes contact statuses inside Room transactions, and records each handled message
 * id as a short-lived control message. Both store and revoke check the id and that any existing
 * row belongs to one of the sender's aliases, then finish through remember. Revoke also writes a
 * deletion marker keyed by status id and sender. Store checks for that marker first, so a status
 * revoked earlier is not re-inserted by a late or repeated message.
 */
package com.zenrovex.letstalkh.data.status

import androidx.room.withTransaction

import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.MessageEntity

import java.io.File

class StatusInbox(
    private val database: LetsTalkhDatabase,
    private val mediaDirectory: File,
) {
    suspend fun store(
        status: StatusEntity,
        sender: String,
        aliases: Set<String>,
        messageId: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean = database.withTransaction {
        // A failed require throws and so aborts the transaction; this rejects malformed ids, the
        // own-status user id and statuses not active at now.
        require(
            StatusProtocol.validId(status.id) && status.userId != "MY_STATUS" && StatusProtocol.active(status, now),
        )
        // The status was already revoked by this sender: the message id is still remembered, but
        // nothing is inserted and the caller gets false.
        if (database.messageDao().getMessageById(StatusProtocol.deletedMarker(status.id, sender)) != null) {
            remember(messageId, status.userId, now)
            return@withTransaction false
        }
        val existing = database.statusDao().getStatusById(status.id)
        require(existing == null || existing.userId in aliases) { "Status sender mismatch" }
        // Prefer an already-cached recipient copy for this status id.
        val doodle = cachedContactStatusFile(
            mediaDirectory,
            status.id,
            existing?.doodleOverlayUri,
        )?.absolutePath ?: status.doodleOverlayUri
        // Unlike the doodle, the cached media copy is reused only if it is non-empty; otherwise
        // the incoming URI is kept.
        val media = cachedContactStatusFile(
            mediaDirectory,
            status.id,
            existing?.mediaUri,
        )?.takeIf { it.length() > 0L }?.absolutePath ?: status.mediaUri
        database.statusDao().insertStatus(
            status.copy(
                mediaUri = media,
                doodleOverlayUri = doodle,
                seen = existing?.seen ?: status.seen,
            ),
        )
        remember(messageId, status.userId, now)
        true
    }

    /**
     * Returns the deleted row, or null if none existed. The deletion marker is written even then,
     * so a later store of the same id is refused.
     */
    suspend fun revoke(
        id: String,
        sender: String,
        aliases: Set<String>,
        peer: String,
        messageId: String,
        now: Long = System.currentTimeMillis(),
    ): StatusEntity? = database.withTransaction {
        require(StatusProtocol.validId(id))
        val existing = database.statusDao().getStatusById(id)
        require(existing == null || existing.userId in aliases) { "Status sender mismatch" }
        database.statusDao().deleteStatus(id)
        remember(StatusProtocol.deletedMarker(id, sender), peer, now)
        remember(messageId, peer, now)
        existing
    }

    /**
     * Null or blank ids are skipped, so callers may pass optional ids directly.
     */
    suspend fun remember(id: String?, peer: String, now: Long = System.currentTimeMillis()) {
        if (!id.isNullOrBlank()) {
            database.messageDao().insertMessage(
                MessageEntity(
                    messageId = id,
                    peerId = peer,
                    content = "",
                    timestamp = now,
                    isSentByMe = false,
                    status = "READ",
                    type = "EPHEMERAL_CONTROL",
                    // Control markers expire after 24 hours.
                    expiresAtTimestamp = now + 86_400_000L,
                ),
            )
        }
    }
}
