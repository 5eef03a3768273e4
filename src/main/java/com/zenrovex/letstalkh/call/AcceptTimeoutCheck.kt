/*
 * Leaves a group call if nobody joined it within a fixed wait.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.delay

private class AcceptTimeoutCheck(
    private val manager: GroupCallManager,
    private val call: GroupCallSession
) {
    suspend fun run() {
        delay(30_000L)
        // Leaves only when this same call is still active with an empty roster.
        if (manager.session.value?.id == call.id && manager.roster.isEmpty()) {
            manager.leave("The host is no longer available.")
        }
    }
}
