/*
 * Routes call signaling between the chat repository, the VoiceCallManager with its WebRTC engine,
 * and the remote peer. Incoming signals are filtered by session validity, completed-call history
 * and whether they match the current call, then dispatched by type: OFFER starts, repeats or
 * renegotiates a call, and every other type acts on the current call. Offers, answers and ICE
 * candidates produced by the engine are stamped with capture consent and DTLS fingerprints and
 * sent out, and answers and offers are resent on timers until the call moves on. Per-call fields
 * (pinned fingerprints, last SDPs, cached answer, retry jobs, early ICE buffer) are shared by all
 * collectors, which run on Dispatchers.Main.immediate; prepareFingerprints and clearDescriptions
 * reset them when the call or peer changes. An audio-to-video upgrade handshake is tracked in
 * VideoUpgrade and exposed through videoUpgrade.
 */
package com.zenrovex.letstalkh.ui.navigation

import android.content.Context
import com.zenrovex.letstalkh.call.ActiveCallInfo
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.call.CallNotificationService
import com.zenrovex.letstalkh.call.CallSignalEvent
import com.zenrovex.letstalkh.call.CallSignalHistory
import com.zenrovex.letstalkh.call.CallSignalSecurity
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.MissedCallEvent
import com.zenrovex.letstalkh.call.MissedCallPolicy
import com.zenrovex.letstalkh.call.RemoteConsent
import com.zenrovex.letstalkh.call.VideoUpgrade
import com.zenrovex.letstalkh.call.VideoUpgradeRequest
import com.zenrovex.letstalkh.call.VoiceCallManager
import com.zenrovex.letstalkh.call.finishedCallStatus
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.repository.CallSignalPayload
import com.zenrovex.letstalkh.data.repository.CaptureConsent
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Application-scoped WebRTC signaling coordinator.
 * Bridges incoming call signals, call history, the local call and remote/UI controls.
 */
@Singleton
class CallSignalingCoordinator @Inject constructor(
    @ApplicationContext
    private val context: Context,
    private val callManager: VoiceCallManager,
    private val repository: ChatRepository,
    private val securePreferences: SecurePreferences,
    private val callHistory: CallHistoryRepository,
    private val scope: CoroutineScope
) {
    /**
     * ICE candidates that arrived while no call existed, each kept with its sender id; capped at
     * 64 with the oldest dropped, drained when the matching OFFER creates the call, and purged
     * when that call ends or is declined.
     */
    private val earlyIce = ArrayDeque<Pair<String, CallSignalPayload>>()
    /**
     * Remembers finished call ids per peer so late signals for them are dropped; also decides
     * through permitsNewCall whether a sender may start a new call.
     */
    private val signalHistory = CallSignalHistory()
    /**
     * Ids of outgoing calls whose OFFER went out before connecting; onCallEnded removes the id and
     * uses the removal result to decide whether to queue a missed-call event.
     */
    private val offeredCalls = mutableSetOf<String>()
    /**
     * The call and peer that the fingerprint and SDP fields below belong to; prepareFingerprints
     * clears all of them when either value changes.
     */
    private var fingerprintCallId: String? = null
    private var fingerprintPeerId: String? = null
    /**
     * DTLS fingerprint from our latest local offer or answer.
     */
    private var localFingerprint: String? = null
    /**
     * Pinned peer fingerprint: once set, any later offer or answer with a different fingerprint
     * (compared ignoring case) is dropped.
     */
    private var remoteFingerprint: String? = null
    /**
     * Last offer SDP taken from the peer; a repeated OFFER with the same SDP is treated as a
     * retransmission and answered from state.
     */
    private var remoteOfferSdp: String? = null
    /**
     * Last answer SDP applied; identical answers are ignored, and a non-null value stops the offer
     * retry loop. A new local offer resets it.
     */
    private var remoteAnswerSdp: String? = null
    /**
     * The last ANSWER sent, resent as-is when the peer repeats its offer.
     */
    private var cachedAnswer: CallSignalPayload? = null
    private var answerRetryJob: Job? = null
    private var offerRetryJob: Job? = null
    /**
     * Call id owning offerRetryJob, so onCallEnded cancels the retry only for its own call.
     */
    private var offerRetryCallId: String? = null
    /**
     * Video upgrade state machine for videoUpgradeCallId; resetVideoUpgrade replaces it with a
     * fresh instance.
     */
    private var upgrade = VideoUpgrade()
    private var videoUpgradeCallId: String? = null
    /**
     * Expiry timer for the request currently published in _videoUpgrade.
     */
    private var videoUpgradeTimeout: Job? = null
    /**
     * Pending upgrade request shown to the UI, or null when none; written only by
     * publishVideoUpgrade and its timer.
     */
    private val _videoUpgrade = MutableStateFlow<VideoUpgradeRequest?>(null)
    val videoUpgrade: StateFlow<VideoUpgradeRequest?> = _videoUpgrade.asStateFlow()

    init {
        // Local control events go out through sendControl, which drops them when there is no call
        // or the call has ended.
        callManager.onSendCaptureAlert = { sendCaptureAlert(it) }
        callManager.onScreenShareChanged = { sharing ->
            sendControl(CallSignalPayload(type = "SCREEN_SHARE", enabled = sharing))
        }
        callManager.onLocalVideoChanged = { enabled ->
            sendControl(CallSignalPayload(type = "VIDEO_TOGGLE", enabled = enabled))
        }
        callManager.onRequestIceRestart = {
            sendControl(CallSignalPayload(type = "RESTART_ICE"))
        }
        // ACCEPTED is sent with the accepted call's own ids rather than through sendControl, so it
        // does not depend on currentCall's state.
        callManager.onCallAccepted = { call ->
            send(call.peerId, call.callId, CallSignalPayload(type = "ACCEPTED"))
        }
        // Drops upgrade state once its call ends, is replaced, leaves CONNECTED or stops being
        // audio-only (for example after the upgrade succeeds).
        scope.launch(Dispatchers.Main.immediate) {
            callManager.currentCall.collect { call ->
                if (videoUpgradeCallId != null && (call == null || call.callId != videoUpgradeCallId ||
                        call.state != CallState.CONNECTED || call.mediaType != CallMediaType.AUDIO_ONLY)
                ) resetVideoUpgrade(null)
            }
        }

        // A missed-call event is queued only for an offered outgoing call that never connected,
        // was not CONNECTING and did not end as DECLINED. endedAt is capped at one minute after
        // start: startedAt 1_000_000 with now 1_090_000 gives 1_060_000. The callback then sends
        // DECLINE if the call was declined before connecting, otherwise END.
        callManager.onCallEnded = { call, status ->
            if (offeredCalls.remove(call.callId) &&
                call.direction == CallDirection.OUTGOING &&
                call.connectedAt == null &&
                call.state != CallState.CONNECTING &&
                finishedCallStatus(call, status) != CallStatus.DECLINED
            ) repository.queueMissedCall(
                call.peerId,
                MissedCallEvent(
                    callId = call.callId,
                    startedAt = call.startedAt,
                    endedAt = minOf(System.currentTimeMillis(), call.startedAt + 60_000L),
                    mediaType = call.mediaType.name
                )
            )
            if (offerRetryCallId == call.callId) cancelOfferRetry()
            signalHistory.rememberCompleted(call.callId, call.peerId)
            earlyIce.removeAll { it.second.callId == call.callId }
            if (fingerprintCallId == call.callId) clearDescriptions()
            send(
                call.peerId,
                call.callId,
                CallSignalPayload(
                    type = if (status == CallStatus.DECLINED && call.connectedAt == null) "DECLINE" else "END"
                )
            )
        }

        // When call history reports a missed call matching the incoming call still ringing here,
        // the ring stops locally as MISSED without sending anything back.
        scope.launch(Dispatchers.Main.immediate) {
            callHistory.remoteMissed.collect { missed ->
                val current = callManager.currentCall.value
                if (missed.isGroup ||
                    current == null ||
                    current.callId != missed.callId ||
                    current.direction != CallDirection.INCOMING ||
                    current.state != CallState.INCOMING_RINGING
                ) return@collect
                // The missed event's peer id may be any alias of the caller's thread, not only
                // current.peerId.
                val aliases = repository.threadAliases(current.peerId)
                if (missed.peerId in aliases) {
                    signalHistory.rememberCompleted(current.callId, current.peerId)
                    callManager.endCall(CallStatus.MISSED, notifyPeer = false)
                }
            }
        }

        // Main dispatcher for incoming call signals from the repository.
        scope.launch(Dispatchers.Main.immediate) {
            repository.incomingCallSignals.collect { signal ->
                val payload = signal.callSignal
                // Signals failing the session check on callId and sentAt are dropped, and so are
                // signals for calls already completed with this sender or any of its aliases.
                if (!CallSignalSecurity.validSession(payload.callId, payload.sentAt)) return@collect
                val signalCallId = payload.callId ?: return@collect
                if (signalHistory.isCompleted(signalCallId, signal.senderId, signal.senderAliases)) return@collect
                val rawCurrent = callManager.currentCall.value
                // An ENDED call counts as no call, so a new OFFER can start a call.
                val current = rawCurrent?.takeUnless { it.state == CallState.ENDED }
                // The signal belongs to the current call only if the call id matches and the
                // sender or one of its aliases is the call's peer.
                val matchesCurrent = current?.callId == signalCallId &&
                    (current.peerId == signal.senderId || current.peerId in signal.senderAliases)
                if (payload.type != "OFFER") {
                    if (!matchesCurrent) {
                        // END or DECLINE for a call that is not current marks it completed, so a
                        // later OFFER or ICE with that id is ignored, and drops its buffered ICE.
                        if (payload.type in setOf("END", "DECLINE")) {
                            signalHistory.rememberCompleted(signalCallId, signal.senderId, signal.senderAliases)
                            earlyIce.removeAll {
                                (it.first == signal.senderId || it.first in signal.senderAliases) &&
                                    it.second.callId == signalCallId
                            }
                            return@collect
                        }
                        // ICE is buffered only when there is no call at all; ICE for another call
                        // while busy is discarded.
                        if (current == null && payload.type == "ICE" &&
                            CallSignalSecurity.validCandidate(payload.sdpMid, payload.sdpMLineIndex, payload.sdp)
                        ) {
                            while (earlyIce.size >= 64) earlyIce.removeFirst()
                            earlyIce.addLast(signal.senderId to payload)
                        }
                        return@collect
                    }
                    when (payload.type) {
                        "ACCEPTED" -> callManager.handleRemoteAccepted(signalCallId)
                        "RINGING" -> if (current.direction == CallDirection.OUTGOING) {
                            callManager.handleRemoteRinging(signalCallId)
                        }
                        "ANSWER" -> {
                            // Only the caller accepts an ANSWER.
                            if (current.direction != CallDirection.OUTGOING) return@collect
                            if (!CallSignalSecurity.validDescription(payload.sdp, payload.dtlsFingerprint)) return@collect
                            // Resets fingerprint and SDP state if it belongs to another call,
                            // before the pin check below.
                            prepareFingerprints(signalCallId, current.peerId)
                            val pinned = remoteFingerprint
                            if (pinned != null && !pinned.equals(payload.dtlsFingerprint, true)) return@collect
                            // Duplicate answer retransmissions stop here, so handleRemoteAnswer
                            // runs once per distinct SDP.
                            if (remoteAnswerSdp == payload.sdp) return@collect
                            remoteAnswerSdp = payload.sdp
                            remoteFingerprint = payload.dtlsFingerprint
                            // The peer has answered, so the offer retry loop is stopped.
                            cancelOfferRetry()
                            payload.captureConsent?.let { callManager.updateRemoteConsent(it.asRemote()) }
                            callManager.updateRemoteVideo(payload.enabled == true)
                            callManager.handleRemoteAnswer(payload.sdp!!)
                            updateSafetyCode(signalCallId)
                        }
                        "ICE" -> applyIce(payload)
                        "DECLINE", "END", "BUSY" -> {
                            // DECLINE and BUSY are honoured only on an outgoing call that has not
                            // connected; END is honoured for any matching call.
                            if (payload.type != "END" && (
                                    current.direction != CallDirection.OUTGOING ||
                                        current.connectedAt != null)
                            ) return@collect
                            signalHistory.rememberCompleted(signalCallId, signal.senderId, signal.senderAliases)
                            offeredCalls.remove(signalCallId)
                            if (offerRetryCallId == signalCallId) cancelOfferRetry()
                            earlyIce.removeAll { it.second.callId == signalCallId }
                            // BUSY and DECLINE record DECLINED and END records MISSED; notifyPeer
                            // = false avoids echoing an end back.
                            clearDescriptions()
                            // BUSY and DECLINE record DECLINED, END records MISSED;
                            // notifyPeer = false avoids echoing an end back.
                            callManager.endCall(
                                if (payload.type in setOf("BUSY", "DECLINE")) CallStatus.DECLINED
                                else CallStatus.MISSED,
                                notifyPeer = false
                            )
                        }
                        "VIDEO_TOGGLE" -> if (current.mediaType == CallMediaType.AUDIO_VIDEO) {
                            payload.enabled?.let { callManager.updateRemoteVideo(it) }
                        }
                        "SCREEN_SHARE" -> payload.enabled?.let { callManager.updateRemoteVideo(it, true) }
                        "RESTART_ICE" -> if (current.direction == CallDirection.OUTGOING) callManager.recoverConnection()
                        "VIDEO_UPGRADE_REQUEST", "VIDEO_UPGRADE_RESPONSE", "VIDEO_UPGRADE_CANCEL", "VIDEO_UPGRADE_COMMIT" -> receiveVideoUpgrade(current, payload)
                        "CAPTURE_ALERT" -> {
                            val kind = payload.captureKind ?: return@collect
                            // Only these three capture kinds are shown; any other value is
                            // ignored.
                            if (kind !in setOf("screenshot", "call_record", "screen_record")) return@collect
                            val peerName = current.peerName ?: "Peer"
                            callManager.callStateManager.showCaptureAlert(kind, peerName)
                            CallNotificationService.showCaptureAlertNotification(context, peerName, kind)
                        }
                    }
                    return@collect
                }

                // OFFER path: the description must validate; an unknown media type drops the
                // offer, while a missing one is treated as AUDIO_ONLY.
                if (!CallSignalSecurity.validDescription(payload.sdp, payload.dtlsFingerprint)) return@collect
                payload.mediaType?.let { raw ->
                    if (!setOf("AUDIO_ONLY", "AUDIO_VIDEO").contains(raw)) return@collect
                }

                // Offer for another call while one is active: it is logged as missed if the policy
                // accepts it, answered with BUSY and marked completed. endedAt never precedes
                // sentAt.
                if (current != null && !matchesCurrent) {
                    val missed = MissedCallEvent(
                        callId = signalCallId,
                        startedAt = payload.sentAt,
                        endedAt = maxOf(payload.sentAt, System.currentTimeMillis()),
                        mediaType = payload.mediaType ?: "AUDIO_ONLY"
                    )
                    if (MissedCallPolicy.valid(missed)) {
                        callHistory.recordAsync(MissedCallPolicy.record(missed, signal.senderId))
                    }
                    send(signal.senderId, signalCallId, CallSignalPayload(type = "BUSY"))
                    signalHistory.rememberCompleted(signalCallId, signal.senderId, signal.senderAliases)
                    return@collect
                }
                // A fresh call requires that signal history permits one from this sender and that
                // call history has not already finished this call id for the sender or its
                // aliases.
                if (current == null &&
                    (!signalHistory.permitsNewCall(signal.senderId, signal.senderAliases) ||
                        callHistory.isFinished(signalCallId, listOf(signal.senderId) + signal.senderAliases))
                ) return@collect
                // An OFFER matching our own outgoing call is ignored; only incoming calls accept
                // repeated or renegotiated offers.
                if (current != null && current.direction != CallDirection.INCOMING) return@collect

                val peerId = current?.peerId ?: signal.senderId
                prepareFingerprints(signalCallId, peerId)
                val pinned = remoteFingerprint
                // Offers carrying a fingerprint that differs from the pinned one are dropped.
                if (pinned != null && !pinned.equals(payload.dtlsFingerprint, true)) return@collect
                remoteFingerprint = payload.dtlsFingerprint
                val consent = payload.captureConsent?.asRemote() ?: RemoteConsent()
                // New call: the offer is stored and handed to receiveCall, RINGING is sent only if
                // the manager actually entered INCOMING_RINGING for this id, then expired buffered
                // ICE is discarded and the candidates from this sender for this call are applied
                // in arrival order.
                if (current == null) {
                    remoteOfferSdp = payload.sdp
                    callManager.receiveCall(
                        callId = signalCallId,
                        peerId = signal.senderId,
                        peerName = signal.peerName?.takeIf { it.isNotBlank() } ?: signal.senderId,
                        offerSdp = payload.sdp!!,
                        isVideo = payload.mediaType == "AUDIO_VIDEO",
                        remoteConsent = consent
                    )
                    callManager.updateRemoteVideo(payload.enabled == true)
                    callManager.currentCall.value?.takeIf {
                        it.callId == signalCallId && it.state == CallState.INCOMING_RINGING
                    }?.let { send(signal.senderId, signalCallId, CallSignalPayload(type = "RINGING")) }
                    earlyIce.removeAll { !CallSignalSecurity.validSession(it.second.callId, it.second.sentAt) }
                    val matched = earlyIce.filter {
                        (it.first == signal.senderId || it.first in signal.senderAliases) &&
                            it.second.callId == signalCallId
                    }
                    matched.forEach { applyIce(it.second) }
                    earlyIce.removeAll(matched)
                } else if (remoteOfferSdp == payload.sdp) {
                    val answer = cachedAnswer
                    if (answer != null) {
                        send(signal.senderId, signalCallId, answer)
                    } else if (current.state == CallState.INCOMING_RINGING) {
                        send(signal.senderId, signalCallId, CallSignalPayload(type = "RINGING"))
                    } else if (current.state == CallState.CONNECTING) {
                        send(signal.senderId, signalCallId, CallSignalPayload(type = "ACCEPTED"))
                    }
                } else if (current.state in setOf(CallState.CONNECTED, CallState.CONNECTING) &&
                    callManager.webRtcEngine.isActive &&
                    callManager.webRtcEngine.isRemoteDescriptionSet
                ) {
                    remoteOfferSdp = payload.sdp
                    cachedAnswer = null
                    answerRetryJob?.cancel()
                    callManager.updateRemoteVideo(payload.enabled == true)
                    callManager.webRtcEngine.handleRemoteOffer(payload.sdp!!)
                }
                // Runs for every offer that gets this far; the code is set only once both
                // fingerprints are known.
                updateSafetyCode(signalCallId)
            }
        }

        // Sends the local engine's offers, answers and ICE candidates to the current call's peer.
        scope.launch(Dispatchers.Main.immediate) {
            callManager.webRtcEngine.sessionSignals.collect { signal ->
                if (callManager.activeMediaGeneration != signal.generation) return@collect
                val event = signal.value
                val current = callManager.currentCall.value
                    ?.takeUnless { it.state == CallState.ENDED } ?: return@collect
                // Our capture permissions for this peer, read fresh for every signal and attached
                // to offers and answers.
                val consent = CaptureConsent(
                    securePreferences.isVideoCallScreenshotAllowed(current.peerId),
                    securePreferences.isRecordCallAllowed(current.peerId),
                    securePreferences.isVideoCallRecordAllowed(current.peerId)
                )
                val offer = event is CallSignalEvent.Offer
                val payload = when (event) {
                    is CallSignalEvent.Offer -> CallSignalPayload(
                        type = "OFFER",
                        sdp = event.sdp,
                        mediaType = current.mediaType.name,
                        enabled = current.isVideoOn,
                        captureConsent = consent,
                        dtlsFingerprint = event.dtlsFingerprint
                    ).also {
                        prepareFingerprints(current.callId, current.peerId)
                        // A new local offer needs a new answer, so the last answer is forgotten;
                        // this keeps the retry loop running and lets the next answer apply.
                        remoteAnswerSdp = null
                        localFingerprint = event.dtlsFingerprint
                    }
                    is CallSignalEvent.Answer -> CallSignalPayload(
                        type = "ANSWER",
                        sdp = event.sdp,
                        mediaType = current.mediaType.name,
                        enabled = current.isVideoOn,
                        captureConsent = consent,
                        dtlsFingerprint = event.dtlsFingerprint
                    ).also {
                        prepareFingerprints(current.callId, current.peerId)
                        localFingerprint = event.dtlsFingerprint
                    }
                    is CallSignalEvent.IceCandidate -> CallSignalPayload(
                        type = "ICE",
                        sdp = event.sdp,
                        sdpMid = event.sdpMid,
                        sdpMLineIndex = event.sdpMLineIndex
                    )
                    is CallSignalEvent.EndCall -> return@collect
                }
                send(current.peerId, current.callId, payload)
                if (event is CallSignalEvent.Answer) {
                    cachedAnswer = payload
                    answerRetryJob?.cancel()
                    // Answer resend: up to 4 more sends at 3 s intervals (12 s) while the same
                    // call stays CONNECTING; the loop stops at the first check that fails.
                    if (current.connectedAt == null) answerRetryJob = scope.launch(Dispatchers.Main.immediate) {
                        repeat(4) {
                            delay(3_000)
                            callManager.currentCall.value
                                ?.takeIf { it.callId == current.callId && it.state == CallState.CONNECTING }
                                ?: return@launch
                            send(current.peerId, current.callId, payload)
                        }
                    }
                }
                // Offer resend for unconnected outgoing calls: up to 12 more sends at 3 s
                // intervals (36 s), stopping once the call connects, ends or is replaced, or an
                // answer has been applied. The call is also recorded in offeredCalls for
                // onCallEnded.
                if (offer && current.connectedAt == null &&
                    current.direction == CallDirection.OUTGOING
                ) {
                    offeredCalls += current.callId
                    cancelOfferRetry()
                    offerRetryCallId = current.callId
                    offerRetryJob = scope.launch(Dispatchers.Main.immediate) {
                        repeat(12) {
                            delay(3_000)
                            callManager.currentCall.value
                                ?.takeIf {
                                    it.callId == current.callId &&
                                        it.connectedAt == null &&
                                        it.state != CallState.ENDED
                                } ?: return@launch
                            if (remoteAnswerSdp != null) return@launch
                            send(current.peerId, current.callId, payload)
                        }
                    }
                }
                updateSafetyCode(current.callId)
            }
        }
    }

    fun getCallManager(): VoiceCallManager {
        return callManager
    }

    private fun CaptureConsent.asRemote() = RemoteConsent(
        screenshotAllowed = screenshotAllowed,
        voiceRecordAllowed = voiceRecordAllowed,
        videoRecordAllowed = videoRecordAllowed
    )

    /**
     * Every outgoing signal is stamped with callId and the current time; the receiving side's
     * validSession check reads these two fields.
     */
    private fun send(peerId: String, callId: String, payload: CallSignalPayload) {
        repository.sendCallSignal(
            peerId,
            payload.copy(callId = callId, sentAt = System.currentTimeMillis())
        )
    }

    private fun sendControl(payload: CallSignalPayload) {
        val call = callManager.currentCall.value?.takeUnless { it.state == CallState.ENDED } ?: return
        send(call.peerId, call.callId, payload)
    }

    /**
     * The candidate must validate and carry sdpMid, sdpMLineIndex and sdp; otherwise it is
     * silently dropped.
     */
    private fun applyIce(payload: CallSignalPayload) {
        if (CallSignalSecurity.validCandidate(payload.sdpMid, payload.sdpMLineIndex, payload.sdp)) {
            payload.sdpMid?.let { mid ->
                payload.sdpMLineIndex?.let { line ->
                    payload.sdp?.let { candidate ->
                        callManager.handleRemoteIceCandidate(mid, line, candidate)
                    }
                }
            }
        }
    }

    /**
     * Binds the fingerprint and SDP fields to this call and peer; switching to another pair clears
     * them, including the cached answer and its resend job.
     */
    private fun prepareFingerprints(callId: String, peerId: String) {
        if (fingerprintCallId != callId || fingerprintPeerId != peerId) {
            clearDescriptions()
            fingerprintCallId = callId
            fingerprintPeerId = peerId
        }
    }

    /**
     * Does nothing until both local and remote fingerprints are known.
     */
    private fun updateSafetyCode(callId: String) {
        val local = localFingerprint ?: return
        val remote = remoteFingerprint ?: return
        callManager.callStateManager.setSafetyCode(
            CallSignalSecurity.safetyCode(callId, local, remote)
        )
    }

    /**
     * Leaves the offer retry, offeredCalls and the early ICE buffer untouched; callers cancel
     * those separately.
     */
    private fun clearDescriptions() {
        fingerprintCallId = null
        fingerprintPeerId = null
        localFingerprint = null
        remoteFingerprint = null
        remoteOfferSdp = null
        remoteAnswerSdp = null
        cachedAnswer = null
        answerRetryJob?.cancel()
        answerRetryJob = null
    }

    private fun cancelOfferRetry() {
        offerRetryJob?.cancel()
        offerRetryJob = null
        offerRetryCallId = null
    }

    /**
     * Only calls already in AUDIO_VIDEO can toggle the camera; audio-only calls go through the
     * upgrade handshake.
     */
    fun toggleVideo() {
        val call = callManager.currentCall.value ?: return
        if (call.mediaType != CallMediaType.AUDIO_VIDEO) return

        callManager.toggleVideo()
    }

    /**
     * Requires a connected audio-only call with no hold, reconnect or screen share. Upgrade state
     * is rebound to this call if needed; no request is sent while one is pending or if the camera
     * cannot be prepared.
     */
    fun requestVideoUpgrade(callId: String) {
        val call = callManager.currentCall.value?.takeIf { it.callId == callId && it.canRequestVideo } ?: return
        if (videoUpgradeCallId != callId) resetVideoUpgrade(callId)
        if (upgrade.pending != null || !callManager.prepareLocalCamera(callId)) return
        val request = upgrade.request(System.currentTimeMillis()) ?: return
        publishVideoUpgrade()
        send(call.peerId, callId, CallSignalPayload(type = "VIDEO_UPGRADE_REQUEST", videoUpgradeId = request.id))
    }

    /**
     * Ignored once a request is already approved. Accepting needs an approved request and a ready
     * camera, then sends enabled = true and waits for the peer's COMMIT. In every other case the
     * incoming request is resolved and, if that succeeds, declined with enabled = false.
     */
    fun respondToVideoUpgrade(callId: String, requestId: String, accepted: Boolean) {
        val call = callManager.currentCall.value?.takeIf { it.callId == callId } ?: return
        if (videoUpgradeCallId != callId || upgrade.pending?.approved == true) return
        if (accepted && call.canRequestVideo && upgrade.approve(requestId, System.currentTimeMillis())) {
            publishVideoUpgrade()
            if (callManager.prepareLocalCamera(callId)) {
                send(call.peerId, callId, CallSignalPayload(type = "VIDEO_UPGRADE_RESPONSE", enabled = true, videoUpgradeId = requestId))
                return
            }
        }
        if (resolveVideoUpgrade(requestId, true)) {
            send(call.peerId, callId, CallSignalPayload(type = "VIDEO_UPGRADE_RESPONSE", enabled = false, videoUpgradeId = requestId))
        }
    }

    /**
     * Withdraws our own outgoing request; CANCEL is sent only if the request was still pending.
     */
    fun cancelVideoUpgrade(callId: String, requestId: String) {
        val call = callManager.currentCall.value?.takeIf { it.callId == callId } ?: return
        if (videoUpgradeCallId == callId && resolveVideoUpgrade(requestId, false)) {
            send(call.peerId, callId, CallSignalPayload(type = "VIDEO_UPGRADE_CANCEL", videoUpgradeId = requestId))
        }
    }

    /**
     * Upgrade signals only apply to a connected audio-only call; upgrade state is rebound to this
     * call first.
     */
    private fun receiveVideoUpgrade(call: ActiveCallInfo, payload: CallSignalPayload) {
        if (call.state != CallState.CONNECTED || call.mediaType != CallMediaType.AUDIO_ONLY) return
        if (videoUpgradeCallId != call.callId) resetVideoUpgrade(call.callId)
        val requestId = payload.videoUpgradeId
        when (payload.type) {
            "VIDEO_UPGRADE_REQUEST" -> {
                if (call.canRequestVideo) {
                    // Stored only when this side could itself request video; the peer's sentAt and
                    // local time go to VideoUpgrade.
                    upgrade.receive(requestId, payload.sentAt, System.currentTimeMillis())
                    publishVideoUpgrade()
                }
            }
            "VIDEO_UPGRADE_RESPONSE" -> {
                // The response must resolve our outgoing request. On accept, the requester
                // switches to video with remote video off and sends COMMIT saying whether its
                // camera started.
                val accepted = payload.enabled ?: return
                if (!resolveVideoUpgrade(requestId, false)) return
                if (accepted) {
                    callManager.upgradeToVideo(call.callId, remoteVideoEnabled = false)
                    val started = callManager.enableLocalVideo(call.callId)
                    send(
                        call.peerId,
                        call.callId,
                        CallSignalPayload(type = "VIDEO_UPGRADE_COMMIT", enabled = started, videoUpgradeId = requestId)
                    )
                } else {
                    // Decline notice shown through the recording-disallowed message channel.
                    callManager.callStateManager.showRecordingDisallowed("Video was declined. You’re still on the voice call.")
                }
            }
            "VIDEO_UPGRADE_CANCEL" -> resolveVideoUpgrade(requestId, true)
            "VIDEO_UPGRADE_COMMIT" -> {
                val started = payload.enabled ?: return
                val committed = upgrade.commit(requestId, System.currentTimeMillis())
                publishVideoUpgrade()
                if (!committed) return
                callManager.upgradeToVideo(call.callId, remoteVideoEnabled = started)
                val enabled = callManager.enableLocalVideo(call.callId)
                send(
                    call.peerId,
                    call.callId,
                    CallSignalPayload(type = "VIDEO_TOGGLE", enabled = enabled)
                )
            }
        }
    }

    /**
     * incoming selects whether the request being resolved came from the peer (true) or from us
     * (false); the result is published either way.
     */
    private fun resolveVideoUpgrade(id: String?, incoming: Boolean): Boolean =
        upgrade.resolve(id, incoming, System.currentTimeMillis()).also { publishVideoUpgrade() }

    private val ActiveCallInfo.canRequestVideo: Boolean get() =
        state == CallState.CONNECTED && mediaType == CallMediaType.AUDIO_ONLY &&
            !isOnHold && !isReconnecting && !isScreenSharing && !isRemoteScreenSharing

    /**
     * Passing null detaches upgrade state from any call and clears the published request.
     */
    private fun resetVideoUpgrade(callId: String?) {
        videoUpgradeCallId = callId
        upgrade = VideoUpgrade()
        publishVideoUpgrade()
    }

    /**
     * Unchanged state returns early, so an existing timer is not restarted. A new pending request
     * gets a timer until expiresAt, at least 1 ms: expiresAt 5_000 ms ahead waits 5_000 ms, a past
     * expiresAt waits 1 ms. If that request is still pending then, it is expired and cleared, and
     * the requester sees a no-reply notice.
     */
    private fun publishVideoUpgrade() {
        val pending = upgrade.pending
        if (_videoUpgrade.value == pending) return
        videoUpgradeTimeout?.cancel()
        _videoUpgrade.value = pending
        videoUpgradeTimeout = pending?.let { request ->
            scope.launch(Dispatchers.Main.immediate) {
                delay((request.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
                if (upgrade.pending != request) return@launch
                upgrade.expire(maxOf(System.currentTimeMillis(), request.expiresAt))
                _videoUpgrade.value = null
                if (!request.incoming) callManager.callStateManager.showRecordingDisallowed(
                    "No reply to the video request. You’re still on the voice call."
                )
            }
        }
    }

    /**
     * Sends a screenshot/recording alert to the call peer.
     */
    fun sendCaptureAlert(kind: String = "screenshot") {
        // Dropped when there is no current call or it has ended.
        sendControl(
            CallSignalPayload(
                type = "CAPTURE_ALERT",
                captureKind = kind
            )
        )
    }
}
