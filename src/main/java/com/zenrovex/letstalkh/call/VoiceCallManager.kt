/*
 * Runs a single voice or video call at a time and keeps the WebRTC engine, the shared call state,
 * system audio, notifications and recording in step. An outgoing call goes through initiateCall
 * and an incoming one through receiveCall then acceptCall. Each starts an ICE config prefetch and
 * a timeout, then launches a setup object that calls configureIce and starts the engine. Remote
 * answers and ICE candidates arrive through handleRemoteAnswer and handleRemoteIceCandidate;
 * candidates are buffered until the engine has a remote description. Every delayed job re-reads
 * callStateManager.currentCall and compares call ids, so work left over from an earlier call stops
 * by itself. endCall is the one teardown path: it cancels the tracked jobs, stops recording, media
 * and services, and clears the buffered signalling.
 */
package com.zenrovex.letstalkh.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.media.Ringtone
import android.media.ToneGenerator
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.network.CallIceConfig
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.PeerConnection

/**
 * Every timer, polling loop and setup job runs in scope. In this class, api and identityRepair are
 * used only to fetch ICE server config.
 */
class VoiceCallManager(
    internal val context: Context,
    val callStateManager: CallStateManager,
    private val scope: CoroutineScope,
    private val api: LetsTalkhApi,
    private val identityRepair: IdentityRepairCoordinator
) {
    /**
     * One engine serves every call this manager handles; endCall ends the engine's session and
     * does not replace the engine.
     */
    val webRtcEngine = WebRtcCallEngine(context)

    /**
     * Called from endCall with the call as it was before teardown, and only when notifyPeer is
     * true.
     */
    var onCallEnded: ((ActiveCallInfo, CallStatus) -> Unit)? = null
    /**
     * Called from acceptCall after the call service has started and before the answer is built.
     */
    var onCallAccepted: ((ActiveCallInfo) -> Unit)? = null
    /**
     * Receives "call_record" once a recording has actually started.
     */
    var onSendCaptureAlert: ((String) -> Unit)? = null
    /**
     * Used by recoverConnection for incoming calls, which ask the peer to restart ICE instead of
     * doing it locally.
     */
    var onRequestIceRestart: (() -> Unit)? = null
    var onLocalVideoChanged: ((Boolean) -> Unit)? = null
    var onScreenShareChanged: ((Boolean) -> Unit)? = null
    /**
     * Cancelled when a call starts or ends so feedback tones never overlap.
     */
    private var feedbackJob: Job? = null
    /**
     * Stops handleRemoteAccepted from acting twice for the same call. A separate accept signal and
     * the answer SDP both lead there. endCall clears it.
     */
    private var acceptedCallId: String? = null
    private var ringback: ToneGenerator? = null
    private var ringbackJob: Job? = null

    init {
        // Drive the ringback and incoming ringtone from the call state
        // CallInfoCollector plays the ringtone and vibration the call settings choose.
        scope.launch(Dispatchers.Main) {
            currentCall.collect(CallInfoCollector(this@VoiceCallManager, this))
        }

        // The engine drops candidates that arrive before the remote description exists, so the
        // buffered ones are flushed first. Then a one-time connectivity watchdog is armed for
        // outgoing calls that are still connecting.
        webRtcEngine.onRemoteDescriptionReady = {
            flushPendingIceCandidates()
            val call = callStateManager.currentCall.value
            if (call?.direction == CallDirection.OUTGOING &&
                call.state == CallState.CONNECTING &&
                call.connectedAt == null &&
                initialIceCheck == null
            ) {
                // initialIceCheck is cleared only in endCall. So this check runs at most once per
                // call, even if a later ICE restart sets the remote description again.
                initialIceCheck = scope.launch(Dispatchers.Main) {
                    delay(10_000)
                    val current = callStateManager.currentCall.value
                    // Gives up if another call is now current, if the remote description was
                    // dropped, or if a transport already connected. Only a call stuck without
                    // connectivity starts recovery.
                    if (current?.callId != call.callId ||
                        !webRtcEngine.isRemoteDescriptionSet ||
                        webRtcEngine.hasConnectedTransport()
                    ) return@launch
                    Log.i(TAG, "No ICE connectivity 10 seconds after the remote description")
                    recoverConnection()
                }
            }
        }

        // A recording that started before the remote track existed gets the track attached when it
        // arrives.
        webRtcEngine.onRemoteVideoTrackAdded = {
            activeCallRecorder?.let { recorder ->
                webRtcEngine.getRemoteVideoTrack()?.let(recorder::attachRemoteVideoTrack)
            }
        }

        // Same late attachment as for remote video, for the remote audio track.
        webRtcEngine.onRemoteAudioTrackAdded = {
            activeCallRecorder?.let { recorder ->
                webRtcEngine.remoteAudioTrack?.let(recorder::attachRemoteAudioTrack)
            }
        }

        webRtcEngine.onLocalVideoTrackChanged = { track ->
            activeCallRecorder?.attachLocalVideoTrack(track)
        }

        // A camera failure turns local video off and tells the UI. The call itself keeps running
        // audio-only.
        webRtcEngine.onCameraUnavailable = {
            callStateManager.setLocalVideo(false)
            onLocalVideoChanged?.invoke(false)
            callStateManager.showRecordingDisallowed(
                "The camera is unavailable. Call audio is still on."
            )
        }

        webRtcEngine.onScreenAudioChanged = { enabled ->
            callStateManager.setScreenAudio(enabled)
        }
        // Clears sharing state and stops the foreground service when the engine stops sharing.
        webRtcEngine.onScreenShareStopped = {
            callStateManager.setScreenSharing(false)
            onScreenShareChanged?.invoke(false)
            ScreenShareService.stop(context)
        }

        // WebRtcEventCollector ignores events of any other media session, so teardown starts no recovery.
        scope.launch(Dispatchers.Main) {
            webRtcEngine.sessionStates.collect(WebRtcEventCollector(this@VoiceCallManager))
        }
    }

    /**
     * Vibration is cancelled only while this holds a call id.
     */
    internal var ringingCallId: String? = null
    internal var incomingTone: Ringtone? = null

    /**
     * Can be called repeatedly. Once the fields are null, later calls do nothing.
     */
    internal fun stopIncomingRinging() {
        runCatching { incomingTone?.stop() }
        incomingTone = null
        if (ringingCallId != null) {
            runCatching {
                (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
            }
        }
        ringingCallId = null
    }

    /**
     * Calling this again while the loop runs has no effect. If the ToneGenerator cannot be
     * created, no ringback plays at all.
     */
    internal fun startRingback(callId: String) {
        if (ringbackJob?.isActive == true) return
        val tone = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65)
        }.getOrNull() ?: return
        ringback = tone
        ringbackJob = scope.launch(Dispatchers.Main) {
            // The loop ends on its own once the call leaves OUTGOING_RINGING or another call
            // becomes current. It does not release the generator; stopRingback does that.
            while (true) {
                val current = callStateManager.currentCall.value
                if (current?.callId != callId ||
                    current.state != CallState.OUTGOING_RINGING
                ) break
                // One second of tone every four seconds
                tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000)
                delay(4_000)
            }
        }
    }

    /**
     * Cancels the loop before releasing the generator, so the loop cannot start a tone on a
     * released generator.
     */
    internal fun stopRingback() {
        ringbackJob?.cancel()
        ringbackJob = null
        runCatching { ringback?.stopTone(); ringback?.release() }
        ringback = null
    }

    fun handleRemoteRinging(callId: String) {
        callStateManager.setRemoteRinging(callId)
    }
    /**
     * Ignores stale, ended, already connected or repeated accepts. For example, if an accept
     * signal arrives and then the answer SDP for the same call, the second call finds
     * acceptedCallId equal to callId and returns.
     */
    fun handleRemoteAccepted(callId: String) {
        val call = callStateManager.currentCall.value ?: return
        if (call.callId != callId ||
            call.direction != CallDirection.OUTGOING ||
            call.state == CallState.ENDED ||
            call.connectedAt != null ||
            acceptedCallId == callId
        ) return
        acceptedCallId = callId
        stopRingback()
        // The peer accepted; the media connection now has 30 seconds to come up.
        callStateManager.setConnecting()
        // Replaces the 45 s ringing timeout. If the state is not CONNECTED 30 s from now, the call
        // ends as MISSED.
        scheduleCallTimeout(callId, 30_000)
        playCallFeedback(accepted = true)
    }

    /**
     * Plays only in normal ringer mode. On accept it plays two 120 ms ACK tones starting at 0 ms
     * and 340 ms (240 + 100), then waits, about 700 ms in all. On decline it plays one 120 ms busy
     * tone, about 360 ms in all.
     */
    private fun playCallFeedback(accepted: Boolean) {
        feedbackJob?.cancel()
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        feedbackJob = scope.launch(Dispatchers.Main.immediate) {
            runCatching {
                val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
                try {
                repeat(if (accepted) 2 else 1) { index ->
                    tone.startTone(
                        if (accepted) ToneGenerator.TONE_PROP_ACK
                        else ToneGenerator.TONE_SUP_BUSY,
                        120
                    )
                    delay(240)
                    if (accepted && index == 0) delay(100)
                }
                delay(120)
                } finally {
                    // Releasing in finally frees the generator even when feedbackJob is cancelled
                    // in the middle of a tone.
                    tone.release()
                }
            }.onFailure {
                // runCatching also catches the cancellation thrown when the job is cancelled. That
                // case is expected and is not logged.
                if (it !is CancellationException) {
                    Log.w(TAG, "Call feedback tone failed", it)
                }
            }
        }
    }

    /**
     * An ended call with the same id counts as not current, so pending work for it stops.
     */
    internal fun isCurrentCall(callId: String): Boolean {
        val call = callStateManager.currentCall.value
        return call?.callId == callId && call.state != CallState.ENDED
    }

    /**
     * Sets communication mode before asking for focus. The request object is kept so
     * releaseAudioFocus can abandon that same request. The grant result is not checked, and
     * failures are only logged.
     */
    internal fun requestAudioFocus() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            audioFocusRequest = request
            audioManager.requestAudioFocus(request)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to request audio focus", e)
        }
    }

    private fun releaseAudioFocus() {
        try {
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
            audioFocusRequest = null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to release audio focus", e)
        }
    }

    /**
     * While a call that is not ENDED exists, this returns that call and starts nothing new.
     */
    fun initiateCall(
        peerId: String,
        peerName: String,
        isVideo: Boolean = false,
        remoteConsent: RemoteConsent = RemoteConsent()
    ): ActiveCallInfo {
        if (callStateManager.currentCall.value?.state?.let {
                it != CallState.ENDED
            } == true) return checkNotNull(callStateManager.currentCall.value)
        feedbackJob?.cancel()
        // handleRemoteAnswer ignores answers while this is null, so an answer meant for an earlier
        // call cannot reach the new session.
        activeMediaGeneration = null
        val callId = UUID.randomUUID().toString()
        val mediaType = if (isVideo) CallMediaType.AUDIO_VIDEO else CallMediaType.AUDIO_ONLY
        callStateManager.startOutgoingCall(callId, peerId, peerName, mediaType, remoteConsent)
        applyMediaDefaults(isVideo)
        Log.d(TAG, "Initiating E2EE ${mediaType.name} Call to $peerName ($peerId)")
        // Media cannot run without the foreground call service, so a failed start ends the new
        // call as FAILED and returns it in its ended state.
        if (!CallNotificationService.startCallService(context, peerName, isVideo, callId = callId)) {
            endCall(CallStatus.FAILED)
            return checkNotNull(callStateManager.currentCall.value)
        }
        requestAudioFocus()
        audioOutputs.start(isVideo)
        // The ICE fetch starts now so that it overlaps with ringing instead of delaying media
        // setup.
        prefetchIce(callId)
        // InitiateCallSetup starts media only once the call service is in the foreground (the call
        // fails without it), then loads ICE and starts the engine while the call is still current.
        mediaStartJob = scope.launch(Dispatchers.Main) {
            InitiateCallSetup(callId, this@VoiceCallManager, isVideo).run()
        }
        scheduleCallTimeout(callId)
        // Falls back to a locally built record in case the state manager holds no call.
        return callStateManager.currentCall.value ?: ActiveCallInfo(
            callId,
            peerId,
            peerName,
            CallDirection.OUTGOING,
            mediaType,
            remoteConsent = remoteConsent
        )
    }

    /**
     * Returns silently while another call is not ENDED. The offer is stored until the user
     * accepts.
     */
    fun receiveCall(callId: String, peerId: String, peerName: String, offerSdp: String, isVideo: Boolean = false, remoteConsent: RemoteConsent = RemoteConsent()) {
        if (callStateManager.currentCall.value?.state?.let { it != CallState.ENDED } == true) return
        feedbackJob?.cancel()
        activeMediaGeneration = null
        // Candidates still buffered from an earlier call would belong to the wrong session, so the
        // buffer is emptied before the new call's candidates arrive.
        synchronized(pendingIceCandidates) { pendingIceCandidates.clear() }
        pendingOfferSdp = offerSdp
        val mediaType = if (isVideo) CallMediaType.AUDIO_VIDEO else CallMediaType.AUDIO_ONLY
        callStateManager.handleIncomingCall(callId, peerId, peerName, mediaType, remoteConsent)
            
        applyMediaDefaults(isVideo)
        Log.d(TAG, "Incoming E2EE ${mediaType.name} Call from $peerName ($peerId)")

        // Show the incoming call UI
        val callInfo = callStateManager.currentCall.value ?: return
        CallNotificationService.showIncomingCall(context, callInfo)
        prefetchIce(callId)
        scheduleCallTimeout(callId)
    }

    fun acceptCall(audioOnly: Boolean = false) {
        val call = callStateManager.currentCall.value ?: return
        if (call.state != CallState.INCOMING_RINGING) return
        // A ringing call with no stored offer cannot be answered, so it fails.
        val offerSdp = pendingOfferSdp ?: run { endCall(CallStatus.FAILED); return }
        val enableVideo = call.mediaType == CallMediaType.AUDIO_VIDEO && !audioOnly
        // The microphone is always required; the camera is required only when video will really be
        // sent.
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (enableVideo) add(Manifest.permission.CAMERA)
        }
        if (permissions.any {
                ContextCompat.checkSelfPermission(context, it) !=
                    PackageManager.PERMISSION_GRANTED
            }
        ) {
            // Returns with the call still ringing, so the user can grant access and accept again.
            callStateManager.showRecordingDisallowed(
                "Allow microphone/camera access to answer this call"
            )
            return
        }

        // Leave the ringing state right away so a second accept is ignored.
        callStateManager.setConnecting()
        stopIncomingRinging()
        scheduleCallTimeout(call.callId, 30_000)
        // Answering audio-only forces video off and keeps the current mute state.
        if (audioOnly) callStateManager.applyMediaDefaults(call.isMuted, true)
        if (!CallNotificationService.startCallService(
                context,
                call.peerName,
                enableVideo,
                callId = call.callId
            )
        ) { endCall(CallStatus.FAILED); return }
        CallNotificationService.clearIncomingCall(context)
        requestAudioFocus()
        audioOutputs.start(enableVideo)
        playCallFeedback(accepted = true)
        onCallAccepted?.invoke(call)
        
        Log.d(TAG, "Accepting E2EE Call ${call.callId}")
        // The offer captured above is used. Clearing the field means a later receiveCall or
        // endCall cannot reuse it.
        if (call.direction == CallDirection.INCOMING && pendingOfferSdp != null) {
            pendingOfferSdp = null
            // AcceptCallSetup answers only once the call service is in the foreground (the call
            // fails without it).
            mediaStartJob = scope.launch(Dispatchers.Main) {
                AcceptCallSetup(call, this@VoiceCallManager, offerSdp, enableVideo).run()
            }
        }
    }

    /**
     * Settings count as on only when their value is exactly "true". A video call reads video_mute
     * and a voice call reads voice_mute. video_off applies only to video calls, and blur is
     * applied either way.
     */
    private fun applyMediaDefaults(isVideo: Boolean) {
        val preferences = SecurePreferences(context)
        val muted = preferences.getAppSetting(
            if (isVideo) "video_mute" else "voice_mute"
        ) == "true"
        callStateManager.applyMediaDefaults(
            muted,
            isVideo &&
                preferences.getAppSetting("video_off") == "true"
        )
        webRtcEngine.setMute(muted)

        val blur = preferences.getAppSetting("video_blur") == "true"
        webRtcEngine.setBackgroundBlur(blur)
        callStateManager.setBackgroundBlur(blur)
    }

    /**
     * Only one timeout exists at a time; scheduling a new one cancels the old one. When it fires,
     * any state other than CONNECTED for the same call ends it as MISSED.
     */
    private fun scheduleCallTimeout(callId: String, timeoutMs: Long = 45_000) {
        callTimeout?.cancel()
        callTimeout = scope.launch(Dispatchers.Main) {
            delay(timeoutMs)
            if (callStateManager.currentCall.value?.callId == callId &&
                callStateManager.currentCall.value?.state != CallState.CONNECTED) {
                endCall(CallStatus.MISSED)
            }
        }
    }

    private fun prefetchIce(callId: String) {
        // Main.immediate lets loadIce start right away in the current frame, up to its first
        // suspension.
        pendingIceConfig = scope.async(Dispatchers.Main.immediate) {
            loadIce(callId)
        }
    }

    /**
     * Cached config is dropped when the stored user id changes. It is reused only while it has a
     * relay and expires more than 90 s from now. For example, expiresAt = now + 60 triggers a new
     * fetch.
     */
    private suspend fun loadIce(callId: String): CallIceConfig? {
        val userId = SecurePreferences(context).userId
        if (iceConfigOwner != userId) cachedIceConfig = null
        iceConfigOwner = userId
        val now = System.currentTimeMillis() / 1000
        cachedIceConfig?.takeIf { it.relayAvailable && it.expiresAt > now + 90 }
            ?.let { return it }

        // The whole fetch is capped at 8 s, and most failures give null. A 401 is retried once,
        // only if identity repair reports ready and the call is still current.
        val fetched = withTimeoutOrNull(8_000) {
            try {
                val response = api.getCallIceConfig()
                if (response.code() == 401 && identityRepair.ensureReady() && isCurrentCall(callId)) {
                    api.getCallIceConfig().body()
                } else response.body()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that endCall and the withTimeoutOrNull can still
                // stop the fetch.
                throw error
            } catch (_: Exception) {
                null
            }
        }
        if (!isCurrentCall(callId)) return null
        val current = System.currentTimeMillis() / 1000
        val cached = cachedIceConfig?.takeIf { it.expiresAt > current }
        val fresh = fetched?.takeIf { it.expiresAt > current }
        // A fresh config wins if it has a relay, or if no cached config with a relay exists. For
        // example, a fresh config without a relay plus an unexpired cached config with one keeps
        // the cached config. A failed fetch keeps the cached config, which can be null.
        val selected = when {
            fresh != null && (fresh.relayAvailable || cached == null || !cached.relayAvailable) -> fresh
            else -> cached
        }
        // The cache is overwritten even with null, so an expired entry is not kept.
        cachedIceConfig = selected
        return selected
    }

    internal suspend fun configureIce(callId: String) {
        // The prefetch is consumed once; later calls, such as recovery, load again.
        val prefetchDeferred = pendingIceConfig
        pendingIceConfig = null
        val initialIce = when {
            prefetchDeferred == null -> loadIce(callId)
            else -> {
                // Read before await, so it records whether the prefetch had already finished when
                // this ran.
                val completedBeforeRinging = prefetchDeferred.isCompleted
                val raced = prefetchDeferred.await()
                    ?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
                when {
                    raced != null -> raced
                    // An early result that is null or expired gets one fresh load, and only for a
                    // current incoming call. In every other case the engine gets no ICE servers.
                    completedBeforeRinging && isCurrentCall(callId) &&
                        callStateManager.currentCall.value?.direction ==
                        CallDirection.INCOMING -> loadIce(callId)
                    else -> null
                }
            }
        }
        if (!isCurrentCall(callId)) return
        val servers = initialIce?.iceServers.orEmpty()
        // Keeps at most 8 servers and only stun:, turn: and turns: URLs, and drops servers with
        // none of them. A missing username or credential becomes an empty string.
        val iceServers = servers.take(8).mapNotNull { server ->
            val urls = server.urls.filter {
                it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
            }
            if (urls.isEmpty()) null else
                PeerConnection.IceServer.builder(urls)
                    .setUsername(server.username ?: "").setPassword(server.credential ?: "")
                    .createIceServer()
        }
        webRtcEngine.iceServers = iceServers
        // Needs both the server's relay flag and at least one TURN URL that survived filtering;
        // otherwise the user sees the relay warning.
        val hasRelay = initialIce?.relayAvailable == true && iceServers.any { server ->
            server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") }
        }
        callStateManager.setConnectionNotice(
            if (hasRelay) null
            else "Call relay unavailable. Calls on different networks may not connect."
        )
        Log.i(TAG, "ICE configuration: ${iceServers.size} servers, relay=$hasRelay")
    }

    internal var recoveryJob: Job? = null
    private var cachedIceConfig: CallIceConfig? = null
    private var iceConfigOwner: String? = null
    private var pendingIceConfig: Deferred<CallIceConfig?>? = null

    private var pendingOfferSdp: String? = null
    /**
     * Also serves as the lock that makes queueing and flushing atomic. It holds (sdpMid,
     * sdpMLineIndex, candidate), at most 128 entries.
     */
    private val pendingIceCandidates = mutableListOf<Triple<String, Int, String>>()
    internal var callTimeout: Job? = null
    private var recordingMonitor: Job? = null
    internal var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Null means no media session is ready to take a remote answer. initiateCall, receiveCall and
     * endCall reset it.
     */
    var activeMediaGeneration: Long? = null
        internal set
    internal var initialIceCheck: Job? = null

    /**
     * Runs only while the engine is active and the call is CONNECTING or CONNECTED, and only one
     * recovery job runs at a time.
     */
    fun recoverConnection() {
        val call = callStateManager.currentCall.value ?: return
        if (!webRtcEngine.isActive ||
            call.state != CallState.CONNECTING && call.state != CallState.CONNECTED
        ) return
        if (recoveryJob?.isActive == true) return
        callStateManager.setReconnecting()
        // Timeline: a 1.5 s pause, ICE config reload (up to 8 s for the fetch), then up to 3
        // rounds. Each round is an ICE restart followed by 7 one-second checks, so polling lasts
        // at most about 21 s.
        recoveryJob = scope.launch(Dispatchers.Main) {
            delay(1_500)
            configureIce(call.callId)
            repeat(3) {
                if (callStateManager.currentCall.value?.callId != call.callId) return@launch
                if (callStateManager.currentCall.value?.state == CallState.ENDED) return@launch
                // The caller restarts ICE itself; the callee asks the peer to restart it.
                if (call.direction == CallDirection.OUTGOING) {
                    webRtcEngine.restartIce()
                } else {
                    onRequestIceRestart?.invoke()
                }
                repeat(7) {
                    delay(1_000)
                    if (callStateManager.currentCall.value?.callId != call.callId) return@launch
                    if (callStateManager.currentCall.value?.state == CallState.ENDED) return@launch
                    if (webRtcEngine.isRemoteDescriptionSet && webRtcEngine.hasConnectedTransport()) {
                        callStateManager.setConnected(webRtcEngine.usedTurnRelay)
                        return@launch
                    }
                }
            }
            // Fails the call only if it is still marked reconnecting, so a call that something
            // else marked connected again keeps running.
            if (callStateManager.currentCall.value?.callId == call.callId &&
                callStateManager.currentCall.value?.isReconnecting == true) {
                callStateManager.setConnectionNotice(
                    "Connection lost. Check your network and call again.")
                endCall(CallStatus.FAILED)
            }
        }
    }

    fun toggleBackgroundBlur() {
        val call = callStateManager.currentCall.value ?: return
        if (!call.isVideoOn || call.isScreenSharing || call.state == CallState.ENDED) return
        val enabled = !call.isBackgroundBlurEnabled
        webRtcEngine.setBackgroundBlur(enabled)
        callStateManager.setBackgroundBlur(enabled)
    }

    @Volatile
    var activeCallRecorder: CallRecorder? = null
        private set

    /**
     * An answer also counts as acceptance, which covers a missed accept signal. Candidates
     * buffered before the answer are then delivered.
     */
    fun handleRemoteAnswer(answerSdp: String) {
        val call = callStateManager.currentCall.value ?: return
        if (!isCurrentCall(call.callId) || activeMediaGeneration == null) return
        handleRemoteAccepted(call.callId)
        webRtcEngine.handleRemoteAnswer(answerSdp)
        flushPendingIceCandidates()
    }

    /**
     * The check and the queueing share the lock with the flush, so no candidate falls between
     * them. At 128 queued, the oldest one is dropped before the new one is added.
     */
    fun handleRemoteIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        synchronized(pendingIceCandidates) {
            if (webRtcEngine.isRemoteDescriptionSet) {
                webRtcEngine.handleRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate)
            } else {
                if (pendingIceCandidates.size >= 128) {
                    pendingIceCandidates.removeAt(0)
                }
                pendingIceCandidates.add(Triple(sdpMid, sdpMLineIndex, candidate))
            }
        }
    }

    private fun flushPendingIceCandidates() {
        synchronized(pendingIceCandidates) {
            if (webRtcEngine.isRemoteDescriptionSet) {
                // Copies and clears first, then delivers from the copy.
                val toFlush = pendingIceCandidates.toList()
                pendingIceCandidates.clear()
                toFlush.forEach { (mid, index, candidate) ->
                    webRtcEngine.handleRemoteIceCandidate(mid, index, candidate)
                }
            }
        }
    }

    fun switchCamera() {
        webRtcEngine.switchCamera()
    }

    fun toggleMute() {
        val muted = callStateManager.toggleMute()
        webRtcEngine.setMute(muted)
    }

    fun toggleRemoteAudio() {
        val call = callStateManager.currentCall.value ?: return
        val isMuted = call.isRemoteAudioMuted
        // Remote audio is either fully on (1.0) or silent (0.0), based on the stored flag.
        webRtcEngine.setRemoteAudioVolume(if (isMuted) 1.0 else 0.0)
        callStateManager.setRemoteAudioMuted(!isMuted)
    }

    /**
     * If the speaker is selected, switches to the earpiece, or else to any non-speaker output.
     * Otherwise switches to the speaker. Does nothing if no target exists.
     */
    fun toggleSpeaker() {
        val state = audioOutputState.value
        val speaker = state.available.firstOrNull { it.kind == CallAudioOutputKind.SPEAKER }
        val next = if (speaker?.id == state.selectedId) {
            state.available.firstOrNull { it.kind == CallAudioOutputKind.EARPIECE }
                ?: state.available.firstOrNull { it.kind != CallAudioOutputKind.SPEAKER }
        } else speaker
        next?.let { selectAudioOutput(it.id) }
    }

    fun toggleHold() {
        val onHold = callStateManager.toggleHold()
        webRtcEngine.setHold(onHold)
    }

    /**
     * Works only in a connected call that is not sharing the screen. Turning video on goes through
     * the camera checks in enableLocalVideo.
     */
    fun toggleVideo() {
        val call = callStateManager.currentCall.value ?: return
        if (call.state != CallState.CONNECTED || call.isScreenSharing) return
        if (call.isVideoOn) {
            webRtcEngine.setVideoEnabled(false)
            callStateManager.setLocalVideo(false)
            onLocalVideoChanged?.invoke(false)
        } else {
            if (enableLocalVideo(call.callId)) onLocalVideoChanged?.invoke(true)
        }
    }

    /**
     * Needs a connected call that is current, not on hold and not sharing the screen. It also
     * needs camera permission and a call service that accepts camera use. Otherwise the user is
     * told and false is returned.
     */
    internal fun prepareLocalCamera(callId: String): Boolean {
        val call = callStateManager.currentCall.value?.takeIf {
            it.callId == callId && it.state == CallState.CONNECTED &&
                !it.isScreenSharing && !it.isOnHold
        } ?: return false
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted || !CallNotificationService.enableCamera(callId, call.peerName)) {
            callStateManager.showRecordingDisallowed(
                "The camera could not start. Call audio is still on."
            )
            return false
        }
        return true
    }

    internal fun enableLocalVideo(callId: String): Boolean {
        if (!prepareLocalCamera(callId)) return false
        return if (webRtcEngine.startLocalVideo()) {
            // An audio-only recording is stopped before video starts; a video recording keeps
            // running.
            if (activeCallRecorder?.isVideo == false) stopRecording()
            callStateManager.setLocalVideo(true)
            if (callStateManager.currentCall.value?.mediaType == CallMediaType.AUDIO_VIDEO) {
                audioOutputs.useVideoDefault()
            }
            true
        } else {
            callStateManager.showRecordingDisallowed(
                "The camera could not start. Call audio is still on."
            )
            false
        }
    }

    /**
     * Also stops an audio-only recording, moves the call to video state and switches the audio
     * route to the video default.
     */
    internal fun upgradeToVideo(callId: String, remoteVideoEnabled: Boolean) {
        val call = callStateManager.currentCall.value ?: return
        if (call.callId != callId || call.state != CallState.CONNECTED) return
        if (activeCallRecorder?.isVideo == false) stopRecording()
        callStateManager.upgradeToVideo(remoteVideoEnabled)
        audioOutputs.useVideoDefault()
        CallNotificationService.showVideoMode(callId, call.peerName)
    }

    /**
     * Only for the current connected call when it is not on hold. If capture fails to start, the
     * share service is stopped as well.
     */
    fun startScreenShare(permissionData: Intent, callId: String, includeApp: Boolean) {
        val call = callStateManager.currentCall.value ?: return
        if (call.callId != callId || call.state != CallState.CONNECTED || call.isOnHold) return
        if (activeCallRecorder?.isVideo == false) stopRecording()
        val started = webRtcEngine.startScreenShare(permissionData)
        if (started) {
            callStateManager.setScreenSharing(true, includeApp)
            onScreenShareChanged?.invoke(true)
        } else {
            callStateManager.showRecordingDisallowed("Screen sharing could not start")
            ScreenShareService.stop(context)
        }
    }

    fun stopScreenShare() {
        webRtcEngine.stopScreenShare()
        ScreenShareService.stop(context)
    }

    /**
     * Turning device audio on can fail, and then the user is told. Turning it off is always
     * attempted.
     */
    fun toggleScreenAudio() {
        val call = callStateManager.currentCall.value ?: return
        if (!call.isScreenSharing || call.isOnHold) return
        if (!call.isScreenAudioEnabled && !webRtcEngine.setScreenAudioEnabled(true)) {
            callStateManager.showRecordingDisallowed(
                "Device audio is unavailable. Some apps protect their audio."
            )
            return
        }
        if (call.isScreenAudioEnabled) webRtcEngine.setScreenAudioEnabled(false)
    }

    fun toggleScreenShare() {
        val call = callStateManager.currentCall.value ?: return
        if (call.isScreenSharing) stopScreenShare()
    }

    /**
     * If the peer withdraws consent for the kind of recording in progress, the recording stops.
     * For example, a video recording stops when videoRecordAllowed becomes false.
     */
    fun updateRemoteConsent(consent: RemoteConsent) {
        callStateManager.setRemoteConsent(consent)
        val recorder = activeCallRecorder ?: return
        if (if (recorder.isVideo) !consent.videoRecordAllowed else !consent.voiceRecordAllowed) {
            stopRecording()
        }
    }

    /**
     * When any remote video starts, an audio-only recording is stopped.
     */
    fun updateRemoteVideo(enabled: Boolean, screenShare: Boolean = false) {
        if (screenShare) callStateManager.setRemoteScreenSharing(enabled)
        else callStateManager.handleRemoteVideoToggle(enabled)
        if (enabled && activeCallRecorder?.isVideo == false) stopRecording()
    }

    /**
     * The field is cleared first. This makes the monitor loop exit and turns a repeated call into
     * a no-op.
     */
    private fun stopRecording() {
        val recorder = activeCallRecorder ?: return
        activeCallRecorder = null
        webRtcEngine.onLocalAudioSamples = null
        recorder.detachInputs()
        recordingMonitor?.cancel()
        callStateManager.setRecordingState(false)
        webRtcEngine.setRecording(false)
        // RecordingFinalizer encrypts the finished file into EncryptedCallRecordingStore, which the call
        // details play from, and removes the draft.
        scope.launch(Dispatchers.IO) { RecordingFinalizer(recorder, this@VoiceCallManager)() }
    }

    fun toggleRecord() {
        val call = callStateManager.currentCall.value ?: return
        if (call.state != CallState.CONNECTED) return
        // Counts as video if the call is a video call or any local or remote video or screen share
        // is active. The peer's consent for that kind decides whether recording may start.
        val isVideo = call.mediaType == CallMediaType.AUDIO_VIDEO ||
                call.isVideoOn || call.isScreenSharing ||
                call.isRemoteScreenSharing

        val isRemoteAllowed = if (isVideo) call.remoteConsent.videoRecordAllowed else call.remoteConsent.voiceRecordAllowed

        if (call.isRecording) {
            stopRecording()
        } else {
            if (!isRemoteAllowed) {
                Log.w(TAG, "Recording rejected: remote user did not allow recording")
                callStateManager.showRecordingDisallowed("Recording not allowed by this user")
                return
            }

            Log.d(TAG, "Starting call recorder (isVideo=$isVideo)")
            val recorder = CallRecorder(
                context,
                call.callId,
                isVideo
            ) { webRtcEngine.isFrontCamera && callStateManager.currentCall.value?.isScreenSharing != true }
            activeCallRecorder = recorder
            // Video tracks are passed only for video recordings. If the start fails, the recorder
            // is dropped and the user is told.
            if (!recorder.start(
                    webRtcEngine.localAudioTrack, webRtcEngine.remoteAudioTrack,
                    if (isVideo) webRtcEngine.getOutgoingVideoTrack() else null,
                    if (isVideo) webRtcEngine.getRemoteVideoTrack() else null
                )
            ) {
                activeCallRecorder = null
                callStateManager.showRecordingDisallowed("Recording could not start")
                return
            }
            webRtcEngine.onLocalAudioSamples = recorder::onLocalAudioSamples
            // Checks every 500 ms. If the recorder stops by itself, the recording is finalized;
            // the loop ends once another recorder replaces this one.
            recordingMonitor = scope.launch(Dispatchers.Main) {
                while (activeCallRecorder === recorder) {
                    delay(500)
                    if (!recorder.running) { stopRecording(); break }
                }
            }
            callStateManager.setRecordingState(true, recorder.outputPath)
            webRtcEngine.setRecording(true)
            onSendCaptureAlert?.invoke("call_record")
        }
    }

    /**
     * Does nothing if no call exists or it has already ended, so repeated calls are harmless.
     */
    fun endCall(status: CallStatus = CallStatus.ANSWERED, notifyPeer: Boolean = true) {
        val call = callStateManager.currentCall.value ?: return
        if (call.state == CallState.ENDED) return
        activeMediaGeneration = null
        stopIncomingRinging()
        stopRingback()
        feedbackJob?.cancel()
        initialIceCheck?.cancel()
        initialIceCheck = null
        pendingIceConfig?.cancel()
        pendingIceConfig = null
        acceptedCallId = null
        // The peer is notified before teardown, while the call is still in its live state.
        if (notifyPeer) onCallEnded?.invoke(call, status)
        
        callTimeout?.cancel()
        stopRecording()
        recoveryJob?.cancel()
        recoveryJob = null
        mediaStartJob?.cancel()
        activeCallRecorder = null
        // Read before the engine ends its session and passed with the status into the stored call
        // result.
        val usedRelay = webRtcEngine.usedTurnRelay
        audioOutputs.stop()
        webRtcEngine.endCall()
        ScreenShareService.stop(context)
        
        callStateManager.endCall(status, usedRelay)
        CallNotificationService.stopCallService(context, call.callId)
        releaseAudioFocus()
        webRtcEngine.setRemoteAudioVolume(1.0)

        synchronized(pendingIceCandidates) {
            pendingIceCandidates.clear()
        }
        pendingOfferSdp = null

        // Returns the device to normal audio mode and unmutes the microphone after focus is
        // released.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isMicrophoneMute = false

        // The busy tone plays only for a declined call that never connected.
        if (status == CallStatus.DECLINED && call.connectedAt == null) {
            playCallFeedback(accepted = false)
        }
    }

    private var mediaStartJob: Job? = null
    val currentCall = callStateManager.currentCall
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The trailing lambda tells the user when a chosen audio output cannot be used.
     */
    private val audioOutputs = CallAudioOutputs(
        context,
        audioOutputsCallback(callStateManager)
    ) {
        callStateManager.showRecordingDisallowed("That audio output is unavailable")
    }
    val audioOutputState = audioOutputs.state

    fun selectAudioOutput(id: Int) {
        audioOutputs.select(id)
    }

    private companion object {
        const val TAG = "VoiceCallManager"
    }
}
