package com.zenrovex.letstalkh.media

import kotlinx.coroutines.withTimeoutOrNull

internal class AccessReadyCheck(private val engine: MediaUploadEngine) {
    // Gives up and returns null if the access refresh takes longer than five seconds
    suspend operator fun invoke(): Boolean? {
        // On timeout, refreshAccess is cancelled, not left running in the background.
        return withTimeoutOrNull(5_000L) {
            engine.refreshAccess()
        }
    }
}
