/*
 * Holds the single active call as an immutable ActiveCallInfo in a StateFlow, and every change
 * replaces the value with a modified copy. startOutgoingCall or handleIncomingCall creates the
 * call and at once writes a provisional history row: CANCELLED for outgoing, MISSED for incoming.
 * setConnecting, setConnected and endCall later record rows for the same callId with newer status
 * and timing. endCall marks the call ENDED, then clears it after a short delay. Transient notices
 * are cleared by delayed coroutines on an internal IO scope, and they only clear the value they
 * set.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallStateManager(private val history: CallHistoryRepository) {
    /**
     * Runs the delayed clean-ups started by endCall, showRecordingDisallowed and showCaptureAlert.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Null means no call. Starting a new call overwrites any current one without ending it.
     */
    private val _currentCall = MutableStateFlow<ActiveCallInfo?>(null)
    val currentCall: StateFlow<ActiveCallInfo?> = _currentCall.asStateFlow()

    fun startOutgoingCall(
        callId: String,
        peerId: String,
        peerName: String,
        mediaType: CallMediaType = CallMediaType.AUDIO_ONLY,
        remoteConsent: RemoteConsent = RemoteConsent(),
    ) {
        // The three video flags all follow mediaType, so AUDIO_VIDEO makes each of them true and
        // AUDIO_ONLY makes each false.
        val info = ActiveCallInfo(
            callId = callId,
            peerId = peerId,
            peerName = peerName,
            direction = CallDirection.OUTGOING,
            mediaType = mediaType,
            isVideoOn = mediaType == CallMediaType.AUDIO_VIDEO,
            state = CallState.OUTGOING_CALLING,
            startedAt = System.currentTimeMillis(),
            isLocalVideoEnabled = mediaType == CallMediaType.AUDIO_VIDEO,
            isRemoteVideoEnabled = mediaType == CallMediaType.AUDIO_VIDEO,
            remoteConsent = remoteConsent,
        )
        _currentCall.value = info

        // Recorded as CANCELLED up front, so an outgoing call that is never answered already has a
        // row with that status.
        history.recordAsync(
            CallEntity(
                callId = callId,
                peerId = peerId,
                direction = CallDirection.OUTGOING,
                status = CallStatus.CANCELLED,
                mediaType = mediaType,
                startedAt = info.startedAt,
                connectedAt = null,
                endedAt = null,
                durationMs = 0L,
                usedTurnRelay = false,
                safetyNumberVerified = false
            )
        )
    }

    fun handleIncomingCall(
        callId: String,
        peerId: String,
        peerName: String,
        mediaType: CallMediaType = CallMediaType.AUDIO_ONLY,
        remoteConsent: RemoteConsent = RemoteConsent(),
    ) {
        val info = ActiveCallInfo(
            callId = callId,
            peerId = peerId,
            peerName = peerName,
            direction = CallDirection.INCOMING,
            mediaType = mediaType,
            isVideoOn = mediaType == CallMediaType.AUDIO_VIDEO,
            state = CallState.INCOMING_RINGING,
            startedAt = System.currentTimeMillis(),
            isLocalVideoEnabled = mediaType == CallMediaType.AUDIO_VIDEO,
            isRemoteVideoEnabled = mediaType == CallMediaType.AUDIO_VIDEO,
            remoteConsent = remoteConsent,
        )
        _currentCall.value = info

        // An incoming call stays MISSED in history until setConnecting records it as ANSWERED.
        history.recordAsync(
            CallEntity(
                callId = callId,
                peerId = peerId,
                direction = CallDirection.INCOMING,
                status = CallStatus.MISSED,
                mediaType = mediaType,
                startedAt = info.startedAt,
                connectedAt = null,
                endedAt = null,
                durationMs = 0L,
                usedTurnRelay = false,
                safetyNumberVerified = false
            )
        )
    }

    fun setRemoteRinging(callId: String) {
        val current = _currentCall.value
        // Only moves forward from OUTGOING_CALLING. A ringing signal for another callId, or a
        // repeated one, is ignored.
        if (current?.callId == callId && current.state == CallState.OUTGOING_CALLING) {
            _currentCall.value = current.copy(state = CallState.OUTGOING_RINGING)
        }
    }

    fun setConnecting() {
        val current = _currentCall.value ?: return
        // Neither brings an ended call back nor drops a connected call back to CONNECTING.
        if (current.state in setOf(CallState.ENDED, CallState.CONNECTED)) return
        _currentCall.value = current.copy(state = CallState.CONNECTING)

        // For incoming calls, accepting is enough to replace the provisional MISSED row, even
        // before media connects.
        if (current.direction == CallDirection.INCOMING) {
            history.recordAsync(
                CallEntity(
                    callId = current.callId,
                    peerId = current.peerId,
                    direction = current.direction,
                    status = CallStatus.ANSWERED,
                    mediaType = current.mediaType,
                    startedAt = current.startedAt,
                    connectedAt = null,
                    endedAt = null,
                    durationMs = 0L,
                    usedTurnRelay = false,
                    safetyNumberVerified = false
                )
            )
        }
    }

    fun setConnected(usedTurnRelay: Boolean = false) {
        val current = _currentCall.value ?: return
        if (current.state == CallState.ENDED) return
        // A set connectedAt means this is a reconnect. Only the reconnecting flag is cleared. The
        // first connectedAt is kept, so duration counts from the first connection, and no new
        // history row is written.
        if (_currentCall.value?.connectedAt != null) {
            _currentCall.value = _currentCall.value?.copy(isReconnecting = false)
            return
        }
        val now = System.currentTimeMillis()
        _currentCall.value = _currentCall.value?.copy(
            state = CallState.CONNECTED,
            connectedAt = now,
            isReconnecting = false
        )
        // Re-reads the value just set, so the row matches the published state.
        val connected = _currentCall.value ?: return
        history.recordAsync(
            CallEntity(
                callId = connected.callId,
                peerId = connected.peerId,
                direction = connected.direction,
                status = CallStatus.ANSWERED,
                mediaType = connected.mediaType,
                startedAt = connected.startedAt,
                connectedAt = now,
                endedAt = null,
                durationMs = 0L,
                usedTurnRelay = usedTurnRelay,
                safetyNumberVerified = connected.safetyNumberVerified
            )
        )
    }

    fun endCall(
        status: CallStatus = CallStatus.ANSWERED,
        usedTurnRelay: Boolean = false,
    ) {
        val endedAt = System.currentTimeMillis()
        val current = _currentCall.value ?: return
        if (current.state == CallState.ENDED) return
        // The result becomes the row's status and also decides isRead below.
        val finalStatus = finishedCallStatus(current, status)
        // The duration runs from the first connection to now. For example, connectedAt 10_000 and
        // endedAt 70_000 give 60_000 ms. A call that never connected gets 0, and a backwards clock
        // is clamped to 0.
        val duration = current.connectedAt?.let { (endedAt - (current.connectedAt ?: endedAt)).coerceAtLeast(0L) } ?: 0L
        // The ENDED state stays visible briefly before the value is cleared.
        _currentCall.value = current.copy(state = CallState.ENDED, endedAt = endedAt)

        // A missed incoming call is left unread, which posts its missed-call notice.
        history.recordAsync(
            CallEntity(
                callId = current.callId,
                peerId = current.peerId,
                direction = current.direction,
                status = finalStatus,
                mediaType = current.mediaType,
                startedAt = current.startedAt,
                connectedAt = current.connectedAt,
                endedAt = endedAt,
                durationMs = duration,
                usedTurnRelay = usedTurnRelay,
                safetyNumberVerified = current.safetyNumberVerified,
                isRead = finalStatus != CallStatus.MISSED || current.direction != CallDirection.INCOMING
            )
        )

        // After 350 ms the value is cleared, but only if it is still this call, so a call started
        // in that window is not wiped.
        scope.launch {
            delay(350)
            if (_currentCall.value?.callId == current.callId) {
                _currentCall.value = null
            }
        }
    }

    fun setReconnecting() {
        val current = _currentCall.value ?: return
        if (current.state == CallState.ENDED) return
        _currentCall.value = current.copy(isReconnecting = true)
    }

    /**
     * Like the other ?.copy setters, this does nothing when there is no call.
     */
    fun setConnectionNotice(message: String?) {
        _currentCall.value = _currentCall.value?.copy(connectionNotice = message)
    }

    fun setBackgroundBlur(enabled: Boolean) {
        _currentCall.value = _currentCall.value?.copy(isBackgroundBlurEnabled = enabled)
    }

    /**
     * Returns the new mute state, or false when there is no call.
     */
    fun toggleMute(): Boolean {
        val current = _currentCall.value ?: return false
        val muted = !current.isMuted
        _currentCall.value = current.copy(isMuted = muted)
        return muted
    }

    fun setRemoteAudioMuted(muted: Boolean) {
        _currentCall.value = _currentCall.value?.copy(isRemoteAudioMuted = muted)
    }

    fun setSpeaker(enabled: Boolean) {
        _currentCall.value = _currentCall.value?.copy(isSpeakerOn = enabled)
    }

    fun toggleHold(): Boolean {
        val current = _currentCall.value ?: return false
        val onHold = !current.isOnHold
        _currentCall.value = current.copy(isOnHold = onHold)
        return onHold
    }

    fun setLocalVideo(enabled: Boolean) {
        // Keeps isVideoOn and isLocalVideoEnabled in step.
        _currentCall.value = _currentCall.value?.copy(isVideoOn = enabled, isLocalVideoEnabled = enabled)
    }

    /**
     * Changes the media type and the remote flag but leaves the local video flags as they are.
     */
    fun upgradeToVideo(remoteVideoEnabled: Boolean) {
        _currentCall.value = _currentCall.value?.copy(
            mediaType = CallMediaType.AUDIO_VIDEO,
            isRemoteVideoEnabled = remoteVideoEnabled,
        )
    }

    /**
     * With cameraOff true, both local video flags become false. With cameraOff false, the `&&
     * !cameraOff` term is true, so current values are kept. For example, video on with cameraOff
     * false stays on. Muting is applied in either case.
     */
    fun applyMediaDefaults(muted: Boolean, cameraOff: Boolean) {
        val current = _currentCall.value ?: return
        _currentCall.value = current.copy(
            isMuted = muted,
            isVideoOn = if (cameraOff) false else current.isVideoOn && !cameraOff,
            isLocalVideoEnabled = if (cameraOff) false else current.isLocalVideoEnabled && !cameraOff,
        )
    }

    fun handleRemoteVideoToggle(enabled: Boolean) {
        val current = _currentCall.value ?: return
        _currentCall.value = current.copy(isRemoteVideoEnabled = enabled)
    }

    /**
     * Stopping a share also clears includeApp and screen audio. Starting one keeps the existing
     * screen-audio setting, and includeApp can only be true while sharing.
     */
    fun setScreenSharing(enabled: Boolean, includeApp: Boolean = false) {
        _currentCall.value = _currentCall.value?.copy(
            isScreenSharing = enabled,
            includeAppInScreenShare = enabled && includeApp,
            isScreenAudioEnabled = enabled && (_currentCall.value?.isScreenAudioEnabled == true),
        )
    }

    fun setScreenAudio(enabled: Boolean) {
        _currentCall.value = _currentCall.value?.copy(isScreenAudioEnabled = enabled)
    }

    fun setRemoteScreenSharing(enabled: Boolean) {
        _currentCall.value = _currentCall.value?.copy(isRemoteScreenSharing = enabled)
    }

    fun setSafetyCode(code: String) {
        _currentCall.value = _currentCall.value?.copy(sasCode = code)
    }

    /**
     * Unlike setScreenSharing, this flips only isScreenSharing and leaves includeApp and screen
     * audio untouched.
     */
    fun toggleScreenShare(): Boolean {
        val current = _currentCall.value ?: return false
        val enabled = !current.isScreenSharing
        _currentCall.value = current.copy(isScreenSharing = enabled)
        return enabled
    }

    /**
     * Stopping resets recordingStartedAt to null, and starting stamps the current time.
     */
    fun toggleRecording(): Boolean {
        val current = _currentCall.value ?: return false
        val recording = !current.isRecording
        _currentCall.value = current.copy(
            isRecording = recording,
            // 若从 false 变为 true，记录开始时间
            recordingStartedAt = if (!current.isRecording) System.currentTimeMillis() else null
        )
        return recording
    }

    fun setRecordingState(isRecording: Boolean, path: String? = null) {
        val current = _currentCall.value ?: return
        // While recording continues, the earlier start time and path are kept, and a null path
        // keeps the old one. Stopping clears both.
        _currentCall.value = current.copy(
            isRecording = isRecording,
            recordingStartedAt = if (isRecording) current.recordingStartedAt ?: System.currentTimeMillis() else null,
            recordingPath = if (isRecording) path ?: current.recordingPath else null
        )
    }

    fun showRecordingDisallowed(message: String) {
        _currentCall.value = _currentCall.value?.copy(recordingDisallowedMessage = message)
        // After 3 s the message is cleared only if it still equals this one. A different message
        // shown meanwhile keeps its own full time. An equal message repeated inside the window is
        // cleared by the earlier timer.
        scope.launch {
            kotlinx.coroutines.delay(3000)
            // update applies the check and the clear atomically against concurrent setters.
            _currentCall.update { call ->
                if (call?.recordingDisallowedMessage == message) call.copy(recordingDisallowedMessage = null) else call
            }
        }
    }

    fun setRemoteConsent(consent: RemoteConsent) {
        _currentCall.value = _currentCall.value?.copy(remoteConsent = consent)
    }

    fun showCaptureAlert(kind: String, peerName: String) {
        val alert = CaptureAlert(kind, peerName)
        _currentCall.value = _currentCall.value?.copy(captureAlert = alert)
        // The alert is cleared after 5 s only if the current alert is still == to this one, so a
        // newer alert is not dismissed early.
        scope.launch {
            kotlinx.coroutines.delay(5000)
            _currentCall.update { call ->
                if (call?.captureAlert == alert) call.copy(captureAlert = null) else call
            }
        }
    }

    fun dismissCaptureAlert() {
        _currentCall.value = _currentCall.value?.copy(captureAlert = null)
    }

    fun setPeerPhoto(callId: String, peerId: String, photo: String?) {
        // Compare-and-set loop. It retries if another thread changed the call between the read and
        // the write, so no concurrent update is lost.
        while (true) {
            val current = _currentCall.value
            // Gives up when the call is gone, ended, or belongs to a different callId or peer, so
            // a late photo never lands on another call.
            if (current == null || current.callId != callId || current.peerId != peerId || current.state == CallState.ENDED) {
                return
            }
            if (_currentCall.compareAndSet(current, current.copy(peerPhotoUrl = photo))) {
                return
            }
        }
    }
}
