/*
 * Suspends for the given milliseconds, then dispatches any scheduled messages that are due.
 */
package com.zenrovex.letstalkh.data.repository

import kotlinx.coroutines.delay

internal suspend fun ChatRepository.dispatchAfterDelay(delayMs: Long) {
    delay(delayMs)
    dispatchDueScheduledMessages()
}
