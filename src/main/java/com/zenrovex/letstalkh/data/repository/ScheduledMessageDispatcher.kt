package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.status.StatusProtocol

/**
 * Finishes the local side of a due scheduled send. Regular messages are
 * cancelled from the schedule; identity shares, group receipts and durable
 * status controls are kept but deferred to a 15 second retry window.
 */
internal suspend fun ChatRepository.dispatchScheduledMessage(
    identityShare: Boolean,
    controlType: String,
    message: MessageEntity
) {
    if (identityShare ||
        controlType == "GROUP_RECEIPT" ||
        StatusProtocol.durableControl(controlType)
    ) {
        // This uses wall-clock time, not elapsed realtime: a dispatch at 1,000,000 ms gets a retry
        // time of 1,015,000 ms.
        messageDao.deferReceiptRetry(message.messageId, System.currentTimeMillis() + 15_000L)
    } else {
        messageDao.cancelScheduledMessage(message.messageId)
    }
}
