package com.zenrovex.letstalkh.media

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Waits for the first value delivered to the subscribed callback, or null when
// subscribing fails or the timeout elapses; always unsubscribes afterwards.
suspend fun <T> boundedLocationSample(
    timeoutMillis: Long,
    subscribe: ((T) -> Unit) -> Boolean,
    unsubscribe: () -> Unit,
): T? {
    return try {
        withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine<T?> { continuation ->
                val started = subscribe { result ->
                    if (continuation.isActive) {
                        // The callback may fire again or after the timeout; resuming a finished
                        // continuation throws, so later values are ignored.
                        continuation.resume(result)
                    }
                }
                // subscribe may already have delivered a value synchronously before returning.
                if (!started && continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }
    } finally {
        // Runs on success, timeout, failed subscription and cancellation alike.
        unsubscribe()
    }
}
