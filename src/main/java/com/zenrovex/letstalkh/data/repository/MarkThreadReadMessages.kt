/*
 * Marks incoming messages read in two passes. Membership notices get READ directly. Messages with
 * groupReceiptVersion 1 first queue a group receipt to their forwardedFrom sender and then get
 * READ.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy

internal suspend fun ChatRepository.markThreadReadMessages(incomingMessages: List<MessageEntity>) {
    // Every receipt queued in this call shares this one timestamp.
    val now = System.currentTimeMillis()
    incomingMessages
        .filter { MessagePrivacy.isGroupMembershipNotice(it) }
        .forEach { notice ->
            messageDao.updateMessageStatus(notice.messageId, "READ")
        }
    incomingMessages
        .filter { it.groupReceiptVersion == 1 }
        .forEach { message ->
            // Messages without a known original sender get no receipt.
            val senderId = message.forwardedFrom ?: return@forEach
            queueGroupReceipt(message, senderId, now, false)
            // The status is set only after queueGroupReceipt returns, so an exception leaves this
            // message and the rest unmarked.
            messageDao.updateMessageStatus(message.messageId, "READ")
        }
}
