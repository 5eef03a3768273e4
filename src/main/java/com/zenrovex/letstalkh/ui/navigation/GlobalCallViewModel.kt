/*
 * Gives screens one Hilt-injected entry to the ongoing call: the UI controller is exposed as is,
 * while call state and every video or capture action are forwarded to the
 * CallSignalingCoordinator. No call state is stored here, so each read reflects the coordinator's
 * current values.
 */
package com.zenrovex.letstalkh.ui.navigation

import androidx.lifecycle.ViewModel

import com.zenrovex.letstalkh.call.CallUiController
import com.zenrovex.letstalkh.call.VideoUpgradeRequest
import com.zenrovex.letstalkh.call.VoiceCallManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class GlobalCallViewModel @Inject constructor(
    private val signaling: CallSignalingCoordinator,
    val callUi: CallUiController
) : ViewModel() {
    /**
     * Re-read from the coordinator on every access instead of being cached at construction.
     */
    val callManager: VoiceCallManager get() = signaling.getCallManager()
    val videoUpgrade: StateFlow<VideoUpgradeRequest?> get() = signaling.videoUpgrade
    fun toggleVideo() {
        signaling.toggleVideo()
    }
    fun requestVideoUpgrade(callId: String) {
        signaling.requestVideoUpgrade(callId)
    }
    fun respondToVideoUpgrade(callId: String, requestId: String, accepted: Boolean) {
        signaling.respondToVideoUpgrade(callId, requestId, accepted)
    }
    fun cancelVideoUpgrade(callId: String, requestId: String) {
        signaling.cancelVideoUpgrade(callId, requestId)
    }
    /**
     * Callers that pass no kind report a screenshot.
     */
    fun sendCaptureAlert(kind: String = "screenshot") {
        signaling.sendCaptureAlert(kind)
    }
}
