/*
 * Applies WebRTC engine state events to the current call. Events are ignored until a media
 * generation is recorded, and events from any other generation are dropped. CONNECTED cancels the
 * timeout, the initial ICE check and recovery, takes audio focus if needed and marks the call
 * connected. RECONNECTING starts recovery, and FAILED ends any current call.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import kotlinx.coroutines.flow.FlowCollector

internal class WebRtcEventCollector(
    private val manager: VoiceCallManager,
) : FlowCollector<WebRtcSessionEvent<WebRtcCallState>> {
    override suspend fun emit(event: WebRtcSessionEvent<WebRtcCallState>) {
        val activeGeneration = manager.activeMediaGeneration ?: return
        if (event.generation != activeGeneration) return
        val state = event.value
        Log.d("VoiceCallManager", "WebRTC state changed: $state")
        when (state) {
            WebRtcCallState.CONNECTED -> {
                // Skips a connect reported after the engine stopped or the call ended.
                if (!manager.webRtcEngine.isActive) return
                if (manager.currentCall.value?.state == CallState.ENDED) return
                manager.callTimeout?.cancel()
                manager.initialIceCheck?.cancel()
                manager.recoveryJob?.cancel()
                manager.recoveryJob = null
                // Acquire audio focus once media connects, if not already held.
                if (manager.audioFocusRequest == null) manager.requestAudioFocus()
                // Passes whether the engine used a TURN relay.
                manager.callStateManager.setConnected(manager.webRtcEngine.usedTurnRelay)
            }
            WebRtcCallState.CONNECTING -> {
                // Only outgoing calls that are not yet answered move to the connecting state.
                val current = manager.currentCall.value
                // A null call yields a null state, which is not in the set.
                if (current?.state in setOf(CallState.OUTGOING_CALLING, CallState.OUTGOING_RINGING)) {
                    manager.callStateManager.setConnecting()
                }
            }
            WebRtcCallState.RECONNECTING -> manager.recoverConnection()
            // Without a current call, the failure is ignored.
            WebRtcCallState.FAILED ->
                if (manager.currentCall.value != null) manager.endCall(CallStatus.FAILED)
            else -> Unit
        }
    }
}
