/*
 * Builds a STATUS_DELETE control message for one peer, stores it through messageDao, then
 * dispatches due scheduled messages so it can go out.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.status.StatusProtocol

suspend fun ChatRepository.sendStatusDeletion(peerId: String, statusId: String) {
    // Expiry is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day after now.
    val control: MessageEntity = StatusProtocol.control(
        peer = peerId,
        kind = "STATUS_DELETE",
        statusId = statusId,
        body = "",
        expires = System.currentTimeMillis() + 24 * 60 * 60 * 1_000L,
        now = System.currentTimeMillis()
    ).copy(content = "STATUS_UPDATE::STATUS_DELETE::$statusId")
    messageDao.insertMessage(control)
    // Runs after the insert, so the new row is already stored when dispatch runs.
    dispatchDueScheduledMessages()
}
