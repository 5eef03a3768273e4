/*
 * Answers an incoming offer after the call's media service reports ready, and ends the call as
 * failed if it never does.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallStatus

internal class AcceptCallSetup(
    private val callInfo: ActiveCallInfo,
    private val manager: VoiceCallManager,
    private val offer: String,
    private val isVideo: Boolean,
) {
    suspend fun run() {
        val mediaReady = CallNotificationService.awaitReady(callInfo.callId)
        if (!mediaReady) {
            if (manager.isCurrentCall(callInfo.callId)) manager.endCall(CallStatus.FAILED)
            return
        }
        manager.configureIce(callInfo.callId)
        // Rechecking after the wait keeps an ended or replaced call from being answered late.
        if (manager.isCurrentCall(callInfo.callId) && manager.currentCall.value?.state == CallState.CONNECTING) {
            manager.webRtcEngine.answerCall(offer, isVideo)
            // Event handlers drop any event whose generation differs from this value.
            manager.activeMediaGeneration = manager.webRtcEngine.sessionGeneration
        }
    }
}
