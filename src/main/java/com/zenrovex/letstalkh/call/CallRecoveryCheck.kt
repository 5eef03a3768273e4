/*
 * Waits 12 seconds, then recovers the connection if this call is still CONNECTING without a
 * connected transport.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.delay

private class CallRecoveryCheck(
    private val manager: VoiceCallManager,
    private val call: ActiveCallInfo,
) {
    suspend fun check() {
        delay(12_000L)
        val current = manager.currentCall.value
        // Matching the id ignores a newer call.
        if (current?.callId == call.callId && current.state == CallState.CONNECTING && !manager.webRtcEngine.hasConnectedTransport()) {
            manager.recoverConnection()
        }
    }
}
