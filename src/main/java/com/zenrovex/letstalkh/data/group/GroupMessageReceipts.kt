/*
 * Tracks per-member delivery and read receipts for group messages the local user sent, each
 * operation running in one Room transaction. snapshot writes one receipt row per recipient once
 * per message and then sets the message's snapshot flag. apply runs snapshot first, matches the
 * reader to a row and merges the timestamps. It then recomputes the message status from all rows,
 * while ownReceipt inserts or refreshes the local user's own row.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.withTransaction
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.MessageEntity

class GroupMessageReceipts(private val db: LetsTalkhDatabase) {
    private val dao get() = db.groupMessageReceiptDao()

    suspend fun snapshot(
        message: MessageEntity,
        members: List<GroupMemberEntity>,
        own: Set<String>,
    ) {
        db.withTransaction {
            val current = db.messageDao().getMessageById(message.messageId) ?: return@withTransaction
            // Only messages sent by the local user that the policy tracks get rows, and the
            // snapshot flag makes any later call return here.
            if (!current.isSentByMe || !GroupReceiptPolicy.tracks(current) || current.groupReceiptSnapshot) return@withTransaction
            val preExisting = db.groupMessageReadReceiptDao().getReaderIds(message.messageId).toSet()
            // Readers already recorded before the snapshot get placeholder timestamps.
            dao.insert(GroupReceiptPolicy.recipients(message.messageId, message.peerId, members, own).map { receipt ->
                if (receipt.memberId in preExisting || receipt.memberPin in preExisting) {
                    receipt.copy(deliveredAt = 0L, readAt = 0L)
                } else receipt
            })
            db.messageDao().markGroupReceiptSnapshot(message.messageId)
            // The status is recomputed only when the message already has a delivery or read
            // status, so earlier statuses are left as they are.
            if (current.status !in setOf("READ", "PARTIAL_READ", "DELIVERED")) return@withTransaction
            db.messageDao().updateMessageStatus(message.messageId, GroupReceiptPolicy.status(dao.get(message.messageId)))
        }
    }

    suspend fun apply(
        messageId: String,
        groupId: String,
        reader: String,
        delivered: Long?,
        seen: Long?,
        members: List<GroupMemberEntity>,
        own: Set<String>,
    ): Boolean = db.withTransaction {
        val message = db.messageDao().getMessageById(messageId) ?: return@withTransaction false
        if (!message.isSentByMe || message.peerId != groupId || !GroupReceiptPolicy.tracks(message)) return@withTransaction false
        // Because snapshot returns early once the flag is set, calling it on every receipt creates
        // the rows only the first time.
        snapshot(message, members, own)
        val knownMember = members.firstOrNull { it.memberUserId == reader || it.memberPin == reader }
        // A reader matches a row by member id or pin, or through a listed member whose pin is not
        // blank and equals the row's pin.
        val receipt = dao.get(messageId).firstOrNull {
            it.memberId == reader || it.memberPin == reader || knownMember?.memberPin?.takeIf(String::isNotBlank) == it.memberPin
        } ?: return@withTransaction false
        // A read with no delivery time passes 0L as delivered, so delivered=null and seen=5000
        // becomes merge(id, member, 0L, 5000).
        dao.merge(messageId, receipt.memberId, delivered ?: if (seen != null) 0L else null, seen)
        db.messageDao().updateMessageStatus(messageId, GroupReceiptPolicy.status(dao.get(messageId)))
        true
    }

    suspend fun ownReceipt(
        message: MessageEntity,
        ownId: String,
        pin: String,
        readAt: Long? = null,
    ): GroupReceiptEvent = db.withTransaction {
        val existing = dao.get(message.messageId).firstOrNull { it.memberId == ownId || it.memberPin == pin }
        val now = System.currentTimeMillis()
        val localOwner = existing ?: GroupMessageReceiptEntity(
            message.messageId,
            message.peerId,
            ownId,
            pin,
            "You",
            "",
            now,
        )
        dao.insert(listOf(localOwner))
        // An existing delivery time is kept, and only a row without one gets the current time.
        dao.merge(message.messageId, localOwner.memberId, localOwner.deliveredAt ?: now, readAt)
        val current = dao.get(message.messageId).first { it.memberId == localOwner.memberId }
        // The event uses the row as re-read after the merge, falling back to now if delivery is
        // still unset.
        GroupReceiptEvent(message.peerId, message.messageId, current.deliveredAt ?: now, current.readAt)
    }
}
