/*
 * Starts an outgoing call's media after the call's media service reports ready, and ends the call
 * as failed if it never does.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallStatus

internal class InitiateCallSetup(
    private val callId: String,
    private val manager: VoiceCallManager,
    private val isVideo: Boolean,
) {
    suspend fun run() {
        val mediaReady = CallNotificationService.awaitReady(callId)
        if (!mediaReady) {
            if (manager.isCurrentCall(callId)) manager.endCall(CallStatus.FAILED)
            return
        }
        manager.configureIce(callId)
        // Unlike answering, only the call's identity is rechecked, not its state.
        if (manager.isCurrentCall(callId)) {
            manager.webRtcEngine.startCall(isVideo)
            manager.activeMediaGeneration = manager.webRtcEngine.sessionGeneration
        }
    }
}
