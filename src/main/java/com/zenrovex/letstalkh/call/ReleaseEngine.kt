package com.zenrovex.letstalkh.call

import kotlinx.coroutines.delay

/** Closes the old engine after a short delay, ignoring any failure; the flag passed to
 *  close is true only when neither a private call nor a joined group session is active. */
internal suspend fun GroupCallManager.releaseEngine(old: GroupRtcEngine?) {
    delay(250)
    runCatching {
        // Checked after the delay, so a call started meanwhile is counted.
        val stillInCall = privateCalls.currentCall.value != null || session.value?.joined == true
        old?.close(!stillInCall)
    }
}
