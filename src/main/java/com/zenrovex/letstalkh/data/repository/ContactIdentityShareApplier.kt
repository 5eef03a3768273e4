/*
 * Replaces a stored identity-share message only when the incoming change is strictly newer than
 * the stored timestamp; a missing message counts as timestamp zero.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.IdentityShareUpdate

internal suspend fun ChatRepository.applyContactIdentityShare(
    update: IdentityShareUpdate,
    authenticatedRoutingId: String,
    messageId: String
) {
    val changedAt = update.changedAt
    val current = messageDao.getMessageById(messageId)
    if (changedAt > (current?.timestamp ?: 0L)) {
        // Deleting first keeps one row per messageId, and a null value is stored as an empty
        // string.
        messageDao.deleteMessagesForever(listOf(messageId))
        messageDao.insertMessage(
            identityShareRecord(
                messageId,
                authenticatedRoutingId,
                update.value ?: "",
                update.changedAt,
                false
            )
        )
    }
}
