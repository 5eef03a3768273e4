/*
 * Waits timeoutMs, then ends the call if it is still the current call and has never connected.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallStatus
import kotlinx.coroutines.delay

internal class CallTimeoutTask(
    private val timeoutMs: Long,
    private val manager: VoiceCallManager,
    private val callId: String
) {
    suspend operator fun invoke() {
        delay(timeoutMs)
        // Skips a call that was replaced or ended during the delay.
        if (!manager.isCurrentCall(callId)) return
        val current = manager.currentCall.value
        if (current?.connectedAt == null) {
            val current = manager.currentCall.value
            manager.endCall(
                if (current?.state == CallState.CONNECTING) {
                    CallStatus.FAILED
                } else {
                    CallStatus.MISSED
                }
            )
        }
    }
}
