/*
 * Sleeps until the earliest typing actor's expiry on the elapsed-realtime clock, then expires
 * entries; an empty list returns immediately.
 */
package com.zenrovex.letstalkh.data.repository

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun ChatRepository.watchTypingExpiry(actors: List<TypingActor>) {
    val nextExpiry = actors.minOfOrNull { it.expiresAt } ?: return
    val delayMs = (nextExpiry - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
    delay(delayMs)
    typingTracker.expire(SystemClock.elapsedRealtime())
}
