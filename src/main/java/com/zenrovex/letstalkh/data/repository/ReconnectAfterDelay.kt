/*
 * Waits delayMs, then calls connect only if reconnecting isn't suppressed and no connection
 * exists.
 */
package com.zenrovex.letstalkh.data.repository

import kotlinx.coroutines.delay

internal suspend fun ChatRepository.reconnectAfterDelay(delayMs: Long) {
    delay(delayMs)
    // Both flags are read after the delay, so changes made during the wait still apply.
    if (!suppressReconnect.get() && !isConnected.get()) {
        connect()
    }
}
