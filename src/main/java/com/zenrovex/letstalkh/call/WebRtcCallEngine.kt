/*
 * Runs one WebRTC call at a time on the Android main thread. The shared factory, audio device
 * module and EGL context are built once at construction. beginSession opens a call, and startCall
 * (offer) or answerCall (answer) builds a fresh PeerConnection. SDP, ICE and end-of-call messages
 * leave through the signal flows, and remote answers, offers and candidates come back through the
 * handle* methods. Every asynchronous observer posts to the main looper and is dropped unless the
 * call is active and its captured PeerConnection or generation is still current. Camera capture,
 * screen sharing, screen audio, mute, hold and renderers all act on one video sender and one local
 * audio track; endCall tears the call down and dispose releases the shared stack.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zenrovex.letstalkh.security.SecurePreferences

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.NetworkMonitor
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.audio.PlaybackAudioBridge

/** Observers from an older peer generation cannot mutate a newer call. */
class WebRtcCallEngine(private val context: Context) {

    /**
     * Replaced by createPeerConnection and nulled by endCall. SDP observers compare their captured
     * connection to this field with ===, so callbacks for a closed connection find a mismatch and
     * do nothing.
     */
    internal var peerConnection: PeerConnection? = null
        private set
    /**
     * Created once in initializeWebRtc and nulled by dispose; after that every ?. call on it does
     * nothing, and checkNotNull in startScreenShare throws.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    var localAudioTrack: AudioTrack? = null
        private set
    var localVideoTrack: VideoTrack? = null
        private set
    /**
     * Incremented by createPeerConnection and again by endCall. ICE observers and camera-switch
     * handlers capture it, and any mismatch marks their callback as belonging to an earlier
     * connection. It is read in onAddTrack before that callback posts to main.
     */
    @Volatile internal var peerGeneration = 0L
        private set

    /**
     * Read each time an RTCConfiguration is built (createPeerConnection and restartIce), so new
     * servers or a new transport type apply to the next call or the next ICE restart.
     */
    var iceServers: List<PeerConnection.IceServer> = emptyList()
    var iceTransportType: PeerConnection.IceTransportsType = PeerConnection.IceTransportsType.ALL
    /**
     * Incremented only by beginSession and stamped on every session-scoped event. endCall does not
     * advance it, so the EndCall signal and the DISCONNECTED state carry the number of the call
     * that is ending.
     */
    @Volatile var sessionGeneration = 0L
        private set
    /**
     * True once a remote offer or answer has been applied. restartIce and handleRemoteOffer clear
     * it until the new remote description lands, and the network callback reports RECONNECTING
     * only while it is true.
     */
    @Volatile var isRemoteDescriptionSet = false
        private set
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * The camera capturer currently feeding localVideoTrack. Camera event and switch handlers
     * compare against it with === to reject callbacks from a capturer that has since been replaced
     * or released.
     */
    internal var videoCapturer: VideoCapturer? = null
        private set

    // Resolved from the devices the enumerator reports (see resolveCameraDevices).
    private var frontCameraDeviceName: String? = null
    /**
     * Null when the enumerator reports no back camera; switchCamera then uses WebRTC's plain
     * switchCamera instead of naming a target.
     */
    private var mainBackCameraDeviceName: String? = null
    /**
     * Set when a capturer is created and when a camera switch completes; it drives local preview
     * mirroring in updateVideoRenderers and stopScreenShare.
     */
    var isFrontCamera = true
        internal set

    /**
     * Emitted with tryEmit, which never suspends. With no subscriber the event is dropped, and
     * when 100 events are already buffered for a slow subscriber the emit returns false and the
     * event is lost.
     */
    private val _outboundSignals = MutableSharedFlow<CallSignalEvent>(extraBufferCapacity = 100)
    val outboundSignals: SharedFlow<CallSignalEvent> = _outboundSignals

    // Events are call-session scoped so a delayed send/state from an old generation
    // cannot complete or cancel the replacement call.
    private val _sessionSignals = MutableSharedFlow<WebRtcSessionEvent<CallSignalEvent>>(extraBufferCapacity = 100)
    /**
     * Each event carries sessionGeneration, so a collector can drop events from a call it no
     * longer tracks.
     */
    internal val sessionSignals: SharedFlow<WebRtcSessionEvent<CallSignalEvent>> = _sessionSignals
    /**
     * Unscoped state stream with a 10-event buffer; overflow drops states in the same way as the
     * signal flows.
     */
    private val _callState = MutableSharedFlow<WebRtcCallState>(extraBufferCapacity = 10)
    val callState: SharedFlow<WebRtcCallState> = _callState
    private val _sessionStates = MutableSharedFlow<WebRtcSessionEvent<WebRtcCallState>>(extraBufferCapacity = 10)
    internal val sessionStates: SharedFlow<WebRtcSessionEvent<WebRtcCallState>> = _sessionStates

    /**
     * The last ICE-restart offer that was applied locally. While the connection still waits in
     * HAVE_LOCAL_OFFER, restartIce re-sends it instead of renegotiating. It is cleared when a
     * remote answer is applied and by endCall.
     */
    internal var pendingRestartOffer: CallSignalEvent.Offer? = null
    /**
     * Set from onAddTrack on main and cleared by endCall; setHold and setRemoteAudioVolume act on
     * it only when it exists.
     */
    @Volatile var remoteAudioTrack: AudioTrack? = null
        private set
    /**
     * Reset to 1.0 by beginSession. It stores the requested volume so that onAddTrack can apply it
     * to a remote track that arrives later.
     */
    private var remoteAudioVolume: Double = 1.0
    private var audioDeviceModule: AudioDeviceModule? = null
    /**
     * True only while the last ICE state seen for the current generation was CONNECTED or
     * COMPLETED; hasConnectedTransport also requires isActive.
     */
    @Volatile private var connectedTransport = false
    // Valid only for the active generation. Callbacks fail closed after cleanup.
    @Volatile var isActive = false
        private set

    /**
     * One EGL context shared by the encoder and decoder factories and both texture helpers.
     * dispose releases it last, after everything that uses it.
     */
    private var rootEglBase: EglBase? = null
    private var rootEglContext: EglBase.Context? = null

    /**
     * Every asynchronous WebRTC, camera, screen-audio and network callback posts here, and
     * beginSession and endCall throw if they are not already on this looper.
     */
    internal val main = Handler(Looper.getMainLooper())
    private var backgroundBlur: SelfieBackgroundBlur? = null
    /**
     * Holds the current remote video track; onAddTrack replaces it and endCall resets it to null.
     */
    private val remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoUpdates: StateFlow<VideoTrack?> = remoteVideo

    @Volatile
    internal var localRenderer: SurfaceViewRenderer? = null
        private set

    @Volatile
    private var remoteRenderer: SurfaceViewRenderer? = null

    private var renderersInitialized = false

    /**
     * Makes dispose run once; beginSession refuses new calls once it is set.
     */
    @Volatile private var disposed = false
    /**
     * The screen track wins while it exists, so renderer attach and detach, hold and sink swaps
     * always target the track currently on the sender.
     */
    fun getOutgoingVideoTrack(): VideoTrack? = screenTrack ?: localVideoTrack
    fun getRemoteVideoTrack(): VideoTrack? = remoteVideo.value

    fun getEglBaseContext(): EglBase.Context? = rootEglContext

    val hasLocalVideoTrack get() = localVideoTrack != null

    /**
     * The return value reflects only the session-scoped flow, and restartIce passes it back to its
     * caller. The unscoped flow receives the same signal regardless of that result.
     */
    internal fun emitSignal(signal: CallSignalEvent): Boolean {
        val targeted = _sessionSignals.tryEmit(WebRtcSessionEvent(sessionGeneration, signal))
        _outboundSignals.tryEmit(signal)
        return targeted
    }

    /**
     * Like emitSignal, both emits are tryEmit, so a full buffer drops the state without any error.
     */
    internal fun emitState(state: WebRtcCallState) {
        // State is wrapped with the owning sessionGeneration.
        _sessionStates.tryEmit(WebRtcSessionEvent(sessionGeneration, state))
        // Unscoped stream for the current call.
        _callState.tryEmit(state)
    }
    private var isRecordingState = false
    private var isScreenSharingState = false
    /**
     * Non-null only while sharing; startScreenShare refuses a second share while it is set, and
     * stopScreenShare uses it to tell whether anything was shared.
     */
    private var screenCapturer: ProjectionVideoCapturer? = null
    private var screenSource: VideoSource? = null
    private var screenTextureHelper: SurfaceTextureHelper? = null
    private var screenTrack: VideoTrack? = null

    /**
     * Read inside the audio device module's sample callback as well as by updateAudioCapture.
     */
    @Volatile private var isMutedState = false

    @Volatile private var isHoldState = false

    @Volatile
    var isScreenAudioEnabled = false
        private set
    private var screenPlaybackAudio: ScreenPlaybackAudio? = null
    private val screenAudioMixer = ScreenAudioMixer()
    /**
     * Incremented on every setScreenAudioEnabled call; a capture-error callback only acts when its
     * captured number is still the latest.
     */
    private var screenAudioGeneration = 0L
    /**
     * The wish for the camera to send. It survives a screen share, so stopScreenShare can resume
     * the camera and endCall resets it.
     */
    private var isVideoState = false
    /**
     * Keeps startCapture and stopCapture paired, so setVideoEnabled and stopScreenShare never
     * start or stop the camera twice.
     */
    private var cameraCaptureRunning = false
    var isBackgroundBlurEnabled = false
        private set
    /**
     * Set when the current call gathers a local relay candidate; reset by beginSession.
     */
    private var usedTurnRelayState = false

    /**
     * The last network reported by the default-network callback, used to tell a real switch from
     * the first report.
     */
    private var lastNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    var onRemoteVideoTrackAdded: (() -> Unit)? = null
    var onRemoteAudioTrackAdded: (() -> Unit)? = null
    var onRemoteDescriptionReady: (() -> Unit)? = null
    var onCameraUnavailable: (() -> Unit)? = null
    var onScreenShareStopped: (() -> Unit)? = null
    var onLocalVideoTrackChanged: ((VideoTrack?) -> Unit)? = null
    // Screen audio is a media-projection grant. If its in-process playback source dies
    // while the screen track remains alive, the UI must be told to stop asking for it.
    var onScreenAudioChanged: ((Boolean) -> Unit)? = null

    // Microphone and screen-audio samples have different provenance, so delivery is
    // decided from the mute/hold state rather than AudioTrack.isEnabled.
    @Volatile
    var onLocalAudioSamples: ((JavaAudioDeviceModule.AudioSamples) -> Unit)? = null

    /**
     * Building the engine builds the whole WebRTC stack immediately; nothing is created lazily at
     * call time.
     */
    init {
        initializeWebRtc()
    }

    /**
     * Throws off the main thread. Returns false while a call is already active or after dispose,
     * which turns startCall and answerCall into no-ops. Otherwise it opens a new session number
     * and resets the per-call transport, volume and relay flags.
     */
    private fun beginSession(): Boolean {
        if (Looper.myLooper() != main.looper) error("Call media must run on the main thread")
        if (isActive || disposed) return false
        sessionGeneration += 1
        remoteAudioVolume = 1.0
        isActive = true
        isRemoteDescriptionSet = false
        connectedTransport = false
        usedTurnRelayState = false
        return true
    }

    /**
     * Creates the EGL context before the codec factories that need it, and the audio device module
     * before the factory that takes it. It also starts network monitoring, whose failure is only
     * logged.
     */
    private fun initializeWebRtc() {
        rootEglBase = EglBase.create()
        rootEglContext = rootEglBase?.eglBaseContext
        val initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(initOptions)

        val options = PeerConnectionFactory.Options()
        // The two flags turn on the Intel VP8 encoder and H.264 High profile in
        // DefaultVideoEncoderFactory; encoders use the shared EGL context.
        val encoderFactory = DefaultVideoEncoderFactory(rootEglContext, true, true)
        val decoderFactory = SafeVideoDecoderFactory(rootEglContext)

        // Samples reach onLocalAudioSamples only during an active call that is not on hold, and
        // only when unmuted or when screen audio is on. For example, a muted call with screen
        // audio enabled still delivers samples.
        val audioBuilder = JavaAudioDeviceModule.builder(context)
            .setAudioAttributes(CallAudioRouting.attributes())
            .setUseHardwareAcousticEchoCanceler(true)
            .setInputSampleRate(48000)
            .setSamplesReadyCallback { samples ->
                if (isActive && (!isMutedState || isScreenAudioEnabled) && !isHoldState) {
                    onLocalAudioSamples?.invoke(samples)
                }
            }
        // Captured screen audio is mixed only into recorded buffers of format 2 (16-bit PCM).
        val audioDm = PlaybackAudioBridge.install(audioBuilder) { format, channels, sampleRate, buffer ->
            if (isActive && !isHoldState && format == 2) {
                screenAudioMixer.mix(buffer, sampleRate, channels)
            }
        }.createAudioDeviceModule()
        audioDeviceModule = audioDm

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        // If monitoring fails to start, the engine keeps working without the default-network
        // callback.
        try {
            NetworkMonitor.getInstance().startMonitoring(context.applicationContext)
            registerNetworkCallback()
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Failed to start NetworkMonitor", e)
        }
    }

    /**
     * Removes each renderer from whichever track currently feeds it, each in its own try so one
     * failure cannot leave the other attached, then forgets both renderers.
     */
    fun detachRenderers() {
        try {
            localRenderer?.let { getOutgoingVideoTrack()?.removeSink(it) }
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Error removing local sink during detach", e)
        }
        try {
            remoteRenderer?.let { getRemoteVideoTrack()?.removeSink(it) }
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Error removing remote sink during detach", e)
        }
        localRenderer = null
        remoteRenderer = null
    }

    /**
     * The renderer is stored in every case so later tracks can attach to it, but it is fed at once
     * only during an active call that is not screen sharing.
     */
    fun initLocalRenderer(renderer: SurfaceViewRenderer) {
        localRenderer = renderer
        if (isActive && !isScreenSharingState) {
            try {
                getOutgoingVideoTrack()?.addSink(renderer)
            } catch (e: Exception) {
                Log.e("WebRtcCallEngine", "Error adding local sink", e)
            }
        }
    }

    /**
     * Stored in every case; onAddTrack attaches it when the remote video track arrives later.
     */
    fun initRemoteRenderer(renderer: SurfaceViewRenderer) {
        remoteRenderer = renderer
        if (isActive) {
            try {
                getRemoteVideoTrack()?.addSink(renderer)
            } catch (e: Exception) {
                Log.e("WebRtcCallEngine", "Error adding remote sink", e)
            }
        }
    }

    fun initRenderers(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) {
        initLocalRenderer(local)
        initRemoteRenderer(remote)
    }

    /**
     * The remote stream remains alive when the user swaps the PiP and full-screen views.
     * Reconnect only changed SurfaceViewRenderer instances so swapping cannot erase the
     * live call frame or create duplicate sink registrations.
     */
    fun updateVideoRenderers(
        fullscreen: SurfaceViewRenderer?,
        pip: SurfaceViewRenderer?,
        isLocalMain: Boolean
    ) {
        // With isLocalMain true the local preview takes fullscreen and remote video the pip view,
        // and with false they swap.
        val newLocal = if (isLocalMain) fullscreen else pip
        val newRemote = if (isLocalMain) pip else fullscreen
        // Renderers are compared by equality, so passing the same instances again leaves their
        // sinks untouched and avoids a duplicate registration.
        val localChanged = localRenderer != newLocal
        val remoteChanged = remoteRenderer != newRemote

        if (localChanged) {
            // Sinks are removed from the old renderers before the fields change, so no old surface
            // keeps receiving frames.
            runCatching { localRenderer?.let { r -> getOutgoingVideoTrack()?.removeSink(r) } }
        }
        if (remoteChanged) {
            runCatching { remoteRenderer?.let { r -> getRemoteVideoTrack()?.removeSink(r) } }
        }

        localRenderer = newLocal
        remoteRenderer = newRemote

        // Only a front-camera preview is mirrored; screen content and remote video never are.
        newLocal?.setMirror(isFrontCamera && !isScreenSharingState)
        newRemote?.setMirror(false)

        // While sharing, the local renderer is recorded but not fed, which matches
        // initLocalRenderer.
        if (localChanged && !isScreenSharingState) {
            runCatching { newLocal?.let { r -> getOutgoingVideoTrack()?.addSink(r) } }
                .onFailure { Log.e("WebRtcCallEngine", "Error adding local sink", it) }
        }
        if (remoteChanged) {
            runCatching { newRemote?.let { r -> getRemoteVideoTrack()?.addSink(r) } }
                .onFailure { Log.e("WebRtcCallEngine", "Error adding remote sink", it) }
        }
    }

    /**
     * Choose the main rear camera by scoring focal length and capabilities. Without
     * several back cameras or a camera service, the first back camera is used.
     */
    private fun resolveCameraDevices(enumerator: Camera2Enumerator) {
        // Fills the front and main back device names. Among several back cameras the lowest score
        // wins, and a back camera whose characteristics cannot be read is skipped.
        val names = enumerator.deviceNames
        val cameraService = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        frontCameraDeviceName = names.firstOrNull { enumerator.isFrontFacing(it) }
        val backCandidates = names.filter { enumerator.isBackFacing(it) }
        if (backCandidates.isEmpty()) {
            mainBackCameraDeviceName = null
            return
        }
        if (backCandidates.size == 1 || cameraService == null) {
            mainBackCameraDeviceName = backCandidates.first()
            return
        }
        // The score is the distance from a 4.5 mm focal length, plus 100 when the shortest focal
        // length is under 3 mm, minus 10 for a logical multi-camera and minus 5 for id "0". For
        // example, 4.2 mm logical id "0" scores 0.3-10-5 = -14.7, while 2.2 mm scores 2.3+100 =
        // 102.3.
        var bestName: String? = null
        var bestScore = Float.MAX_VALUE
        for (cameraId in backCandidates) {
            try {
                val characteristics = cameraService.getCameraCharacteristics(cameraId)
                val availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                // The shortest listed focal length is used, and a camera listing none counts as
                // exactly 4.5 mm with a distance of 0.
                val focalLength = availableFocalLengths?.minOrNull() ?: 4.5f
                val isVirtual = focalLength < 3.0f
                val hasLogicalMultiCamera = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) == true

                var score = kotlin.math.abs(focalLength - 4.5f)
                if (isVirtual) score += 100f
                if (hasLogicalMultiCamera) score -= 10f
                if (cameraId == "0") score -= 5f

                if (score < bestScore) {
                    bestScore = score
                    bestName = cameraId
                }
            } catch (e: Exception) {
                Log.w("WebRtcCallEngine", "Error querying camera characteristics for $cameraId: ${e.message}")
            }
        }
        // When every query threw, bestName stays null and the first back candidate is used.
        mainBackCameraDeviceName = bestName ?: backCandidates.first()
        Log.d("WebRtcCallEngine", "Resolved cameras -> Front: $frontCameraDeviceName, MainBack: $mainBackCameraDeviceName")
    }

    /**
     * Resolves the device names, then tries the front camera and falls back to the main back
     * camera. Returns null only when neither capturer could be created.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        resolveCameraDevices(enumerator)

        // The listener must not touch a newer track for an older capturer. This keeps a
        // delayed disconnect or error from ending an unrelated replacement video stream.
        var ownCapturer: CameraVideoCapturer? = null
        val handler = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(msg: String) = cameraLost()
            override fun onCameraDisconnected() = cameraLost()
            override fun onCameraFreezed(msg: String) = cameraLost()
            override fun onCameraOpening(cameraName: String) {}
            override fun onFirstFrameAvailable() {}
            override fun onCameraClosed() {}

            private fun cameraLost() {
                main.post {
                    // A lost camera turns video off only if this capturer is still the live one,
                    // video is wanted and screen sharing is not running.
                    if (isActive && isVideoState && !isScreenSharingState && ownCapturer != null && videoCapturer === ownCapturer) {
                        setVideoEnabled(false)
                        onCameraUnavailable?.invoke()
                    }
                }
            }
        }
        // isFrontCamera is set to match the capturer that was actually created.
        frontCameraDeviceName?.let { name ->
            ownCapturer = enumerator.createCapturer(name, handler)
            if (ownCapturer != null) {
                isFrontCamera = true
                return ownCapturer
            }
        }
        // Front cameras have precedence. The main rear camera is the fallback when no
        // front capturer could be created.
        mainBackCameraDeviceName?.let { name ->
            ownCapturer = enumerator.createCapturer(name, handler)
            if (ownCapturer != null) {
                isFrontCamera = false
                return ownCapturer
            }
        }
        return null
    }

    /**
     * Idempotent: an existing track is returned as is, so a camera warmed up in answerCall is
     * reused instead of opening the camera a second time.
     */
    private fun createLocalVideoTrack(): VideoTrack? {
        localVideoTrack?.let { return it }

        // Returns null without touching state when no capturer exists; startCall and answerCall
        // then carry on with audio only.
        val capturer = createVideoCapturer() ?: run {
            Log.w("WebRtcCallEngine", "No camera capturer available — cannot start local video")
            return null
        }
        // Stored before the pipeline is built, so releaseLocalCamera can dispose a capturer whose
        // setup throws part-way.
        videoCapturer = capturer
        try {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglContext)
            videoSource = peerConnectionFactory?.createVideoSource(capturer.isScreencast)
            // Blur must run on the camera frame before encoding to be visible remotely.
            backgroundBlur = SelfieBackgroundBlur(videoSource!!.capturerObserver, isBackgroundBlurEnabled, MlKitSelfieSegmenter())
            // Frames reach the video source only through backgroundBlur, which is given the
            // source's capturer observer.
            capturer.initialize(surfaceTextureHelper, context, backgroundBlur!!)
            // 1280x720 at 30 fps; setVideoEnabled and stopScreenShare restart capture with the
            // same values.
            capturer.startCapture(1280, 720, 30)
            cameraCaptureRunning = true

            localVideoTrack = peerConnectionFactory?.createVideoTrack("ARDAMSv0", videoSource)
            localVideoTrack?.setEnabled(true)
            isVideoState = true

            localRenderer?.let { localVideoTrack?.addSink(it) }
            return localVideoTrack
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Failed to start local video", e)
            // Rethrown, so startLocalVideo rolls back, and startCall or answerCall report FAILED
            // and end the call.
            throw IllegalStateException("Camera could not start", e)
        }
    }

    /**
     * Returns false without side effects unless a call is active, no screen share is running and
     * the video transceiver is already negotiated as SEND_RECV.
     */
    fun startLocalVideo(): Boolean {
        val pc = peerConnection ?: return false
        if (!isActive || disposed || isScreenSharingState) return false
        val videoTransceiver = pc.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO } ?: return false
        // Only start video once the negotiated video direction is send/receive.
        if (videoTransceiver.currentDirection != RtpTransceiver.RtpTransceiverDirection.SEND_RECV) return false
        // Decides below whether a failure must release the camera or leave an earlier, working
        // camera alone.
        val hadCameraBeforeStart = localVideoTrack != null

        return try {
            val captureTrack = createLocalVideoTrack() ?: return false
            // Only a newly created track is placed on the video sender; an existing track is left
            // where it already is.
            if (!hadCameraBeforeStart) attachLocalVideo(captureTrack)
            setVideoEnabled(true)
            true
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Video startup failed", e)
            // A failed start turns video off again; for a camera opened by this call the sender is
            // also cleared and the camera released.
            runCatching { setVideoEnabled(false) }
            if (!hadCameraBeforeStart) {
                // Revert any partial sender replacement and release the camera.
                runCatching { videoTransceiver.sender.setTrack(null, false) }
                releaseLocalCamera()
            }
            false
        }
    }

    /**
     * Does nothing for a non-camera capturer or outside an active call. Results come back on a
     * camera thread and are posted to main, then checked against the captured generation and
     * capturer.
     */
    fun switchCamera() {
        if (!isActive || disposed) return
        (videoCapturer as? CameraVideoCapturer)?.let { cameraCapturer ->
            val expectedGeneration = peerGeneration
            // Explicit lens toggle alternates between the resolved front and main back
            // camera. WebRTC's plain switchCamera is used when the target is unknown.
            val deviceName = if (isFrontCamera) mainBackCameraDeviceName else frontCameraDeviceName
            // Applies the result of the targeted switch: updates isFrontCamera and preview
            // mirroring only for the same call and capturer.
            val handler = object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) {
                    main.post {
                        // Both the owner and generation must still match. A camera switch from
                        // a destroyed call can never mirror a replacement renderer.
                        if (isActive && expectedGeneration == peerGeneration && videoCapturer === cameraCapturer) {
                            isFrontCamera = isFront
                            localRenderer?.setMirror(isFront)
                            Log.d("WebRtcCallEngine", "Camera switch done. isFront=$isFront")
                        }
                    }
                }
                // A failed targeted switch retries once with the plain switch, which picks its own
                // next camera.
                override fun onCameraSwitchError(errorDescription: String) {
                    main.post {
                        if (isActive && expectedGeneration == peerGeneration && videoCapturer === cameraCapturer) {
                            Log.e("WebRtcCallEngine", "Target camera switch failed: $errorDescription. Falling back to default switch.")
                            cameraCapturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                                override fun onCameraSwitchDone(isFront: Boolean) {
                                    main.post {
                                        if (isActive && expectedGeneration == peerGeneration && videoCapturer === cameraCapturer) {
                                            isFrontCamera = isFront
                                            localRenderer?.setMirror(isFront)
                                        }
                                    }
                                }

                                // After the plain switch also fails, the camera stays as it was
                                // and only the error is logged.
                                override fun onCameraSwitchError(errorDescription: String) {
                                    Log.e("WebRtcCallEngine", "Default camera switch failed: $errorDescription")
                                }
                            })
                        }
                    }
                }
            }
            if (deviceName != null) {
                cameraCapturer.switchCamera(handler, deviceName)
            } else {
                cameraCapturer.switchCamera(handler)
            }
        }
    }

    /**
     * Order: peer connection, local audio track and sender, reserved video transceiver, optional
     * camera, then the offer. Any exception reports FAILED and ends the call.
     */
    fun startCall(isVideo: Boolean = false) {
        if (!beginSession()) return
        try {
            createPeerConnection()
            // Null when the factory has been disposed; the error is caught below and ends the
            // call.
            val pc = peerConnection ?: error("Required value was null.")
            createLocalAudioTrack()
            attachLocalAudio()
            reserveVideoTransceiver()

            // Preserve the reserved video direction even when the camera stays off at start.
            if (isVideo && !defaultCameraOff()) {
                // When the camera is off by default or cannot be created, the transceiver still
                // sends and receives, so video can join later through startLocalVideo.
                createLocalVideoTrack()?.let { attachLocalVideo(it) }
            }

            // Both receive flags ask for incoming audio and video even when nothing local is sent.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }

            // Each step re-checks that this connection is still current and the call active before
            // it continues.
            pc.createOffer(object : SessionSdpObserver(pc) {
                override fun onCreateSuccessMain(sd: SessionDescription?) {
                    if (peerConnection === pc && isActive) {
                        Log.d("WebRtcCallEngine", "Offer SDP created successfully")
                        sd?.let {
                            // The offer is rewritten by optimizeSdpForHdVideo before it is set
                            // locally, and the same string is sent, so the peer receives exactly
                            // the applied description.
                            val optimizedSdp = optimizeSdpForHdVideo(it.description)
                            val optimizedSd = SessionDescription(it.type, optimizedSdp)
                            pc.setLocalDescription(object : SessionSdpObserver(pc) {
                                override fun onSetSuccessMain() {
                                    if (peerConnection === pc && isActive) {
                                        // Throws when the fingerprint is missing;
                                        // SessionSdpObserver catches that and reports FAILED, and
                                        // no Offer signal is sent.
                                        emitSignal(CallSignalEvent.Offer(optimizedSdp, extractDtlsFingerprint(optimizedSdp)))
                                    }
                                }
                            }, optimizedSd)
                        }
                    }
                }

                // Offer creation failure ends the call outright, unlike SDP failures in a running
                // call, which only report FAILED.
                override fun onCreateFailureMain(error: String?) {
                    Log.e("WebRtcCallEngine", "Failed to create offer: $error")
                    emitState(WebRtcCallState.FAILED)
                    endCall()
                }
            }, constraints)
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "startCall failed", e)
            emitState(WebRtcCallState.FAILED)
            endCall()
        }
    }

    /**
     * Unlike startCall, the remote offer is applied first. The local audio and video are added
     * inside its success callback, and only then is the answer created and sent.
     */
    fun answerCall(offerSdp: String, isVideo: Boolean = false) {
        if (!beginSession()) return
        try {
            createPeerConnection()
            val pc = peerConnection ?: error("Required value was null.")
            // Pre-warm only camera hardware; attach it after the remote offer is applied.
            val preWarmedVideoTrack = if (isVideo && !defaultCameraOff()) createLocalVideoTrack() else null

            val offer = SessionDescription(SessionDescription.Type.OFFER, offerSdp)

            pc.setRemoteDescription(object : SessionSdpObserver(pc) {
                override fun onSetSuccessMain() {
                    if (peerConnection !== pc || !isActive) return
                    Log.d("WebRtcCallEngine", "Remote offer SDP set successfully")
                    // Marked before the callback runs, so code reacting to
                    // onRemoteDescriptionReady sees the remote offer as applied.
                    isRemoteDescriptionSet = true
                    onRemoteDescriptionReady?.invoke()

                    // The callback can end the call, so the connection and the active flag are
                    // checked again before media is added.
                    if (peerConnection !== pc || !isActive) return

                    // Added after the remote offer is applied, so in Unified Plan the audio track
                    // and the video transceiver attach to the transceivers the offer created
                    // rather than adding new m-lines.
                    createLocalAudioTrack()
                    attachLocalAudio()
                    reserveVideoTransceiver()
                    
                    if (isVideo && !defaultCameraOff()) {
                        // Reuses the camera warmed up before the offer was applied, or opens it
                        // now when warm-up produced nothing.
                        val videoTrack = preWarmedVideoTrack ?: createLocalVideoTrack()
                        videoTrack?.let { attachLocalVideo(it) }
                    }

                    val constraints = MediaConstraints().apply {
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    }

                    pc.createAnswer(object : SessionSdpObserver(pc) {
                        override fun onCreateSuccessMain(sd: SessionDescription?) {
                            // A null description is ignored, and no answer is sent.
                            if (peerConnection !== pc || !isActive || sd == null) return
                            pc.setLocalDescription(object : SessionSdpObserver(pc) {
                                override fun onSetSuccessMain() {
                                    if (peerConnection === pc && isActive) {
                                        // The answer SDP is sent unmodified; only offers from this
                                        // engine go through optimizeSdpForHdVideo.
                                        emitSignal(CallSignalEvent.Answer(sd.description, extractDtlsFingerprint(sd.description)))
                                    }
                                }
                            }, sd)
                        }
                    }, constraints)
                }

                // A remote offer that cannot be applied fails the whole call.
                override fun onSetFailureMain(error: String?) {
                    Log.e("WebRtcCallEngine", "Failed to set remote offer: $error")
                    emitState(WebRtcCallState.FAILED)
                    endCall()
                }
            }, offer)
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "answerCall failed", e)
            emitState(WebRtcCallState.FAILED)
            endCall()
        }
    }

    /**
     * Ignored unless the active call has an outstanding local offer, which drops duplicate or late
     * answers.
     */
    fun handleRemoteAnswer(answerSdp: String) {
        val pc = peerConnection ?: return
        // Only an outstanding local offer of the active call accepts an answer.
        if (!isActive || pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return

        Log.d("WebRtcCallEngine", "Setting remote answer SDP")
        val answer = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)

        pc.setRemoteDescription(object : SessionSdpObserver(pc) {
            override fun onSetSuccessMain() {
                if (peerConnection === pc && isActive) {
                    // The restart offer is answered, so the next restartIce starts a fresh
                    // negotiation instead of re-sending it.
                    pendingRestartOffer = null
                    Log.d("WebRtcCallEngine", "Remote answer SDP set successfully")
                    isRemoteDescriptionSet = true
                    onRemoteDescriptionReady?.invoke()
                }
            }

            // Reports FAILED but leaves the call open for a later restart or end.
            override fun onSetFailureMain(error: String?) {
                Log.e("WebRtcCallEngine", "Failed to set remote answer: $error")
                emitState(WebRtcCallState.FAILED)
            }
        }, answer)
    }

    /**
     * Returns whether a restart was sent or started. In HAVE_LOCAL_OFFER it only re-sends the
     * pending restart offer; in STABLE, with a remote description, it starts a new ICE-restart
     * offer.
     */
    fun restartIce(): Boolean {
        val pc = peerConnection ?: return false
        val state = pc.signalingState()

        if (isActive && state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            // No pending offer means the local offer is the original call offer, which is not
            // re-sent from here.
            val latestOffer = pendingRestartOffer ?: return false
            return emitSignal(latestOffer)
        }

        // Any other signaling state, or a call that is inactive or without a remote description,
        // cannot restart now.
        if (!isActive || !isRemoteDescriptionSet || state != PeerConnection.SignalingState.STABLE) return false
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = iceTransportType
        }
        // Re-reads iceServers and iceTransportType, so updated servers take effect for the
        // restarted gathering.
        pc.setConfiguration(configuration)
        // Stays false until the restart answer lands, which also keeps the network callback from
        // reporting RECONNECTING meanwhile.
        isRemoteDescriptionSet = false
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        pc.createOffer(object : SessionSdpObserver(pc) {
            override fun onCreateSuccessMain(sd: SessionDescription?) {
                if (peerConnection === pc && isActive && sd != null) {
                    pc.setLocalDescription(object : SessionSdpObserver(pc) {
                        override fun onSetSuccessMain() {
                            if (peerConnection === pc && isActive) {
                                val offer = CallSignalEvent.Offer(sd.description, extractDtlsFingerprint(sd.description))
                                // Kept so that a lost signal can be re-sent by the next restartIce
                                // while the answer is still outstanding.
                                pendingRestartOffer = offer
                                emitSignal(offer)
                            }
                        }

                        override fun onSetFailureMain(error: String?) = restartFailed(pc, error)
                    }, sd)
                }
            }
            override fun onCreateFailureMain(error: String?) = restartFailed(pc, error)
        }, constraints)
        // True means negotiation has started; its failure shows up later as FAILED through
        // restartFailed.
        return true
    }

    /**
     * Ignores failures from a connection that was replaced or a call that has ended.
     */
    internal fun restartFailed(pc: PeerConnection, error: String?) {
        if (peerConnection === pc && isActive) {
            Log.w("WebRtcCallEngine", "ICE restart negotiation failed: $error")
            emitState(WebRtcCallState.FAILED)
        }
    }

    /**
     * WebRTC calls SdpObserver on its own signaling thread. Each callback is posted to main and
     * runs only while the call is active and its owner connection is current. Exceptions become
     * FAILED instead of escaping.
     */
    internal abstract inner class SessionSdpObserver(private val owner: PeerConnection) : SdpObserver {
        private fun post(block: () -> Unit) = main.post {
            if (isActive && peerConnection === owner) {
                try {
                    block()
                } catch (e: Exception) {
                    // A WebRTC observer must never escape into the dispatcher and tear down
                    // the service or other current call state.
                    Log.e("WebRtcCallEngine", "Media negotiation failed", e)
                    emitState(WebRtcCallState.FAILED)
                }
            }
        }

        /**
         * Final so subclasses override only the *Main variants and cannot bypass the main-thread
         * and owner checks.
         */
        final override fun onCreateSuccess(sd: SessionDescription?) { post { onCreateSuccessMain(sd) } }
        final override fun onSetSuccess() { post { onSetSuccessMain() } }
        final override fun onCreateFailure(error: String?) { post { onCreateFailureMain(error) } }
        final override fun onSetFailure(error: String?) { post { onSetFailureMain(error) } }

        protected open fun onCreateSuccessMain(sd: SessionDescription?) {}
        protected open fun onSetSuccessMain() {}
        /**
         * Any failure not overridden reports FAILED without ending the call.
         */
        protected open fun onCreateFailureMain(error: String?) = emitState(WebRtcCallState.FAILED)
        protected open fun onSetFailureMain(error: String?) = emitState(WebRtcCallState.FAILED)
    }

    /** Read the inbound RTP byte count on Main, or return null on timeout. */
    suspend fun receivedMediaBytes(): Long? = withContext(Dispatchers.Main.immediate) {
        // Yields null after 1.5 seconds or when there is no connection; a stats callback that
        // arrives after the timeout is ignored by the cancelled continuation.
        withTimeoutOrNull(1_500) {
            val pc = peerConnection ?: return@withTimeoutOrNull null
            suspendCancellableCoroutine<Long> { continuation ->
                pc.getStats { report ->
                    val bytes = report.statsMap.values
                        .filter { it.type == "inbound-rtp" }
                        .sumOf { (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L }
                    continuation.resume(bytes)
                }
            }
        }
    }

    /**
     * Both flags are needed: a transport flag left over from an ended call counts as not
     * connected.
     */
    fun hasConnectedTransport(): Boolean = isActive && connectedTransport

    /**
     * The candidate goes straight to the current connection; with no connection it is dropped.
     */
    fun handleRemoteIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        peerConnection?.addIceCandidate(iceCandidate)
    }

    /**
     * Read from stored settings at every call start, so a change takes effect on the next call.
     */
    private fun defaultCameraOff(): Boolean {
        return SecurePreferences(context).getAppSetting("video_off") == "true"
    }

    /**
     * Stored even with no camera pipeline; createLocalVideoTrack passes the stored value to the
     * next blur it creates.
     */
    fun setBackgroundBlur(enabled: Boolean) {
        isBackgroundBlurEnabled = enabled
        backgroundBlur?.setBlurEnabled(enabled)
    }

    fun setMute(muted: Boolean) {
        isMutedState = muted
        updateAudioCapture()
    }

    /**
     * The microphone is muted at the device when muted or on hold, and the track stays enabled for
     * screen audio. For example, muted with screen audio on gives a muted microphone and an
     * enabled track carrying the mixed device audio.
     */
    private fun updateAudioCapture() {
        (audioDeviceModule as? JavaAudioDeviceModule)?.setMicrophoneMute(isMutedState || isHoldState)
        localAudioTrack?.setEnabled(isActive && !isHoldState && (!isMutedState || isScreenAudioEnabled))
    }

    /**
     * Capture the active MediaProjection for outbound call audio.
     * The asynchronous source callback is generation-guarded so a delayed failure from
     * an older grant cannot remove audio from its replacement.
     */
    fun setScreenAudioEnabled(enabled: Boolean): Boolean {
        // Every call invalidates earlier capture-error callbacks, and any current capture is
        // stopped and the mixer cleared first.
        val generation = ++screenAudioGeneration
        screenPlaybackAudio?.stop()
        screenPlaybackAudio = null
        screenAudioMixer.clear()
        isScreenAudioEnabled = false
        val projection = screenCapturer?.activeProjection
        // Capture needs Android Q or later and a live projection from an active screen share;
        // otherwise the flag stays false.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && projection != null) {
            val playback = ScreenPlaybackAudio(screenAudioMixer) { error ->
                main.post {
                    // The error callback acts only for the latest request and only while the same
                    // projection is still active.
                    if (screenAudioGeneration == generation && screenCapturer?.activeProjection === projection) {
                        Log.w("WebRtcCallEngine", "Device audio capture unavailable", error)
                        isScreenAudioEnabled = false
                        updateAudioCapture()
                        onScreenAudioChanged?.invoke(false)
                    }
                }
            }
            screenPlaybackAudio = playback
            // When start fails, the flag stays false and the listener below reports false.
            isScreenAudioEnabled = playback.start(projection)
        }
        updateAudioCapture()
        // The listener receives the final state on every call, including when disabling.
        onScreenAudioChanged?.invoke(isScreenAudioEnabled)
        return isScreenAudioEnabled
    }

    fun setRemoteAudioVolume(volume: Double) {
        // Clamped to 0.0..1.0, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val clamped = volume.coerceIn(0.0, 1.0)
        remoteAudioVolume = clamped
        // The track normally arrives after call setup; apply now when it already exists.
        remoteAudioTrack?.setVolume(clamped)
    }

    /**
     * Hold mutes the microphone, disables outbound video and silences remote audio locally.
     * Pending screen audio is discarded so none of it plays out after the hold ends.
     */
    fun setHold(onHold: Boolean) {
        screenAudioMixer.discardPending()
        isHoldState = onHold
        updateAudioCapture()
        // Outbound video includes the replacement screen track. Hold also silences the
        // remote audio locally.
        getOutgoingVideoTrack()?.setEnabled(!onHold && (isVideoState || isScreenSharingState))
        remoteAudioTrack?.setEnabled(!onHold)
    }

    /**
     * Starts or stops camera hardware, not just the track, so the camera is released while video
     * is off. During a screen share only the flag changes, and stopScreenShare applies it later.
     */
    fun setVideoEnabled(enabled: Boolean) {
        isVideoState = enabled
        if (!isScreenSharingState) {
            if (enabled && !cameraCaptureRunning && videoCapturer != null) {
                videoCapturer?.startCapture(1280, 720, 30)
                cameraCaptureRunning = true
            } else if (!enabled && cameraCaptureRunning) {
                runCatching { videoCapturer?.stopCapture() }
                cameraCaptureRunning = false
            }
        }
        // The camera track only sends when wanted, not on hold and not replaced by a screen share.
        localVideoTrack?.setEnabled(enabled && !isHoldState && !isScreenSharingState)
    }

    /**
     * Refused outside an active call or when a share is already running. Any failure tears down
     * the partial share through stopScreenShare and returns false.
     */
    fun startScreenShare(permissionData: Intent): Boolean {
        if (!isActive || screenCapturer != null) return false
        return try {
            // The capturer stops the share itself on its stop callback or on a resize error.
            val capturer = ProjectionVideoCapturer(
                permissionData,
                { stopScreenShare() },
                { error ->
                    Log.e("WebRtcCallEngine", "Screen capture resize failed", error)
                    stopScreenShare()
                }
            )
            screenCapturer = capturer
            screenTextureHelper = SurfaceTextureHelper.create("ScreenCapture", rootEglContext)
            // Throws after dispose; the catch below then cleans up and returns false.
            val source = checkNotNull(peerConnectionFactory).createVideoSource(true)
            screenSource = source
            capturer.initialize(screenTextureHelper!!, context, source.capturerObserver)
            val sTrack = checkNotNull(peerConnectionFactory).createVideoTrack("ARDAMSscreen", source)
            screenTrack = sTrack
            // Capture at the display's physical pixel size.
            val metrics = context.resources.displayMetrics
            // Calls use fixed encoding: 24 fps on Wi-Fi, 20 fps otherwise.
            capturer.startCapture(metrics.widthPixels, metrics.heightPixels, if (isWifiConnected()) 24 else 20)
            // attachLocalVideo then places the screen track on the video sender, and
            // applyVideoEncodingParameters picks screen bitrates because the sender's track id
            // matches screenTrack.
            isScreenSharingState = true
            attachLocalVideo(sTrack)
            localVideoTrack?.let { track ->
                localRenderer?.let { track.removeSink(it) }
                // Keep the prepared camera track, but pause local preview. The replacement
                // screen track already owns the active outbound sender.
                track.setEnabled(false)
            }
            // The camera is stopped but its track and capturer are kept for a fast resume; a stop
            // failure is ignored.
            try {
                videoCapturer?.stopCapture()
            } catch (e: Exception) {
            }
            cameraCaptureRunning = false
            // Clear the last camera frame from the local preview.
            localRenderer?.clearImage()
            // Screen audio is tried automatically; when unavailable the share continues without
            // it.
            setScreenAudioEnabled(true)
            true
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Screen sharing failed", e)
            stopScreenShare()
            false
        }
    }

    /**
     * Also called by endCall and by failed shares. With nothing shared, it still turns screen
     * audio off and puts localVideoTrack, possibly null, on the video sender.
     */
    fun stopScreenShare() {
        val wasSharing = screenCapturer != null
        setScreenAudioEnabled(false)
        isScreenSharingState = false
        // The same preview renderer is reused for the camera. Remove the screen sink and
        // publish the preserved prepared camera track back to the existing sender.
        screenTrack?.let { track -> localRenderer?.let { runCatching { track.removeSink(it) } } }
        onLocalVideoTrackChanged?.invoke(localVideoTrack)
        // Puts the camera track back on the sender, or clears it when no camera track exists.
        peerConnection?.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
            ?.sender?.setTrack(localVideoTrack, false)
        // Camera bitrates replace the screen bitrates that were set while sharing.
        if (wasSharing && isActive) applyVideoEncodingParameters()
        // Cleared before stopping, so any nested call back into stopScreenShare sees no capturer
        // and skips the teardown.
        val capturer = screenCapturer
        screenCapturer = null
        try {
            capturer?.stopCapture()
        } catch (e: Exception) {
        }
        try {
            capturer?.dispose()
        } catch (e: Exception) {
        }
        try {
            screenTrack?.dispose()
        } catch (e: Exception) {
        }
        screenTrack = null
        try {
            screenSource?.dispose()
        } catch (e: Exception) {
        }
        screenSource = null
        try {
            screenTextureHelper?.dispose()
        } catch (e: Exception) {
        }
        screenTextureHelper = null
        // Resuming the camera is skipped after endCall, which clears isActive before calling here.
        if (wasSharing && isActive) {
            // Resume the pre-warmed camera without reopening it after MediaProjection.
            if (isVideoState && !cameraCaptureRunning && videoCapturer != null) {
                runCatching {
                    videoCapturer?.startCapture(1280, 720, 30)
                    cameraCaptureRunning = true
                }
            }
            // The camera track sends again only if video was wanted and the call is not on hold.
            localVideoTrack?.setEnabled(isVideoState && !isHoldState)
            localRenderer?.let { renderer ->
                renderer.setMirror(isFrontCamera)
                localVideoTrack?.addSink(renderer)
            }
        }
        // Listeners hear of the stop only when a share was actually running.
        if (wasSharing) onScreenShareStopped?.invoke()
    }

    /**
     * Only records the flag.
     */
    fun setRecording(recording: Boolean) {
        isRecordingState = recording
    }

    /**
     * Throws off the main thread. Any number of calls may follow one another: state is cleared
     * first, then screen share, peer connection, camera and audio are released, and DISCONNECTED
     * is emitted every time.
     */
    fun endCall() {
        if (Looper.myLooper() != main.looper) error("Call media must run on the main thread")
        // Advanced first, so observer tasks already posted to main see a newer generation and do
        // nothing.
        peerGeneration++
        pendingRestartOffer = null
        val wasActive = isActive
        isActive = false
        isRemoteDescriptionSet = false
        connectedTransport = false
        // Cleared before teardown, so no more samples reach the old listener.
        onLocalAudioSamples = null

        // Runs after isActive is cleared, so the share is torn down without resuming the camera.
        stopScreenShare()
        isHoldState = false
        isMutedState = false
        (audioDeviceModule as? JavaAudioDeviceModule)?.setMicrophoneMute(false)
        isVideoState = false
        // Only a call that was active sends EndCall, stamped with the session number of the call
        // that is ending.
        if (wasActive) emitSignal(CallSignalEvent.EndCall)

        detachRenderers()

        // The field is nulled before close, so SessionSdpObserver and the other owner checks treat
        // every late callback as stale.
        val oldPc = peerConnection
        peerConnection = null

        try {
            oldPc?.close()
        } catch (e: Exception) {
        }
        try {
            oldPc?.dispose()
        } catch (e: Exception) {
        }

        // Also removes the preview sink and disposes the camera track and source.
        releaseLocalCamera()
        remoteVideo.value = null

        try {
            localAudioTrack?.dispose()
        } catch (e: Exception) {
        }
        remoteAudioTrack = null
        
        try {
            audioSource?.dispose()
        } catch (e: Exception) {
        }
        localAudioTrack = null
        remoteAudioTrack = null
        
        localVideoTrack = null
        videoSource = null
        audioSource = null
        peerConnection = null

        localRenderer = null
        remoteRenderer = null
        renderersInitialized = false

        // Undoes the communication mode set when ICE connected.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_NORMAL

        emitState(WebRtcCallState.DISCONNECTED)
    }

    /**
     * Stops capture before disposing the capturer, then the blur and texture helper, and only then
     * detaches and disposes the track and source that received the frames.
     */
    private fun releaseLocalCamera() {
        // Stop and join the camera thread before the preview surface is reused.
        // Reinitialize only when a new call needs the pipeline again.
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        cameraCaptureRunning = false
        runCatching { backgroundBlur?.close() }
        backgroundBlur = null
        runCatching { surfaceTextureHelper?.dispose() }
        surfaceTextureHelper = null
        runCatching { localRenderer?.let { renderer -> localVideoTrack?.removeSink(renderer) } }
        runCatching { localVideoTrack?.dispose() }
        localVideoTrack = null
        runCatching { videoSource?.dispose() }
        videoSource = null
    }

    /**
     * Runs once on main: ends any call, stops network watching, then releases the factory, the
     * audio device module and last the EGL context they used.
     */
    fun dispose() {
        if (disposed) return
        if (Looper.myLooper() != main.looper) error("Call media must run on the main thread")
        disposed = true
        endCall()
        unregisterNetworkCallback()

        try {
            NetworkMonitor.getInstance().stopMonitoring()
        } catch (e: Exception) {
        }

        // Disposed after endCall has closed the connection it created.
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null

        try {
            audioDeviceModule?.release()
        } catch (e: Exception) {
        }
        audioDeviceModule = null

        rootEglBase?.release()
        rootEglBase = null
        rootEglContext = null
    }

    val usedTurnRelay: Boolean
        get() = usedTurnRelayState

    /**
     * Each new connection gets a fresh generation that its observer captures. Every observer
     * callback posts to main and drops work once the call ends or a newer connection exists.
     */
    private fun createPeerConnection() {
        peerGeneration += 1
        val generation = peerGeneration
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = iceTransportType
        }

        // Null when the factory is gone; callers then throw and end the call.
        peerConnection = peerConnectionFactory?.createPeerConnection(config, object : PeerConnectionObserverAdapter() {
            override fun onIceCandidate(candidate: IceCandidate) {
                // All dynamic observer work is serialized on Main and rejects captured,
                // non-current generations.
                main.post {
                    if (isActive && generation == peerGeneration) {
                        // A local candidate of type relay marks the call as using a TURN server
                        // until the next session starts.
                        if (candidate.sdp.contains("typ relay")) usedTurnRelayState = true
                        emitSignal(CallSignalEvent.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
                    }
                }
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                main.post {
                    if (!isActive || generation != peerGeneration) return@post
                    Log.d("WebRtcCallEngine", "ICE State: $state")
                    // Both CONNECTED and COMPLETED count as connected; any other state clears the
                    // flag.
                    connectedTransport = state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Communication mode and the encoding limits are set when ICE
                            // connects; endCall restores normal mode.
                            am.mode = AudioManager.MODE_IN_COMMUNICATION
                            applyVideoEncodingParameters()
                            emitState(WebRtcCallState.CONNECTED)
                        }
                        PeerConnection.IceConnectionState.CHECKING -> {
                            emitState(WebRtcCallState.CONNECTING)
                        }
                        // Both states are reported as RECONNECTING; this observer never ends the
                        // call.
                        PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> {
                            emitState(WebRtcCallState.RECONNECTING)
                        }
                        else -> {}
                    }
                }
            }

            override fun onAddStream(stream: MediaStream?) {
                Log.d("WebRtcCallEngine", "onAddStream: ${stream?.audioTracks?.size} audio, ${stream?.videoTracks?.size} video")
            }

            // Checked once on the WebRTC thread to skip stale work early, and again on main.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                if (!isActive || generation != peerGeneration) return
                val track = receiver?.track() ?: return
                main.post {
                    // Generation can change again before this Main task runs.
                    if (!isActive || generation != peerGeneration) return@post
                    try {
                        if (track is VideoTrack) {
                            // When a different video track replaces the current one, the renderer
                            // is first removed from the old track so it never has two sources.
                            if (getRemoteVideoTrack() !== track) remoteRenderer?.let { renderer -> getRemoteVideoTrack()?.removeSink(renderer) }
                            remoteVideo.value = track
                            track.setEnabled(true)
                            onRemoteVideoTrackAdded?.invoke()
                            remoteRenderer?.let { renderer -> track.addSink(renderer) }
                        } else if (track is AudioTrack) {
                            remoteAudioTrack = track
                            // Applies the volume requested before the track arrived.
                            track.setVolume(remoteAudioVolume)
                            track.setEnabled(true)
                            onRemoteAudioTrackAdded?.invoke()
                        }
                    } catch (e: Exception) {
                        Log.e("WebRtcCallEngine", "Remote media setup failed", e)
                        emitState(WebRtcCallState.FAILED)
                    }
                }
            }

            // Renegotiation is never started from here; new offers come only from startCall and
            // restartIce.
            override fun onRenegotiationNeeded() {}
        })
    }

    /**
     * Created once per call; an existing track is kept. Current mute and hold state is applied at
     * once, so a track made during a hold starts disabled.
     */
    private fun createLocalAudioTrack() {
        if (localAudioTrack != null) return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            // Echo cancellation, noise suppression and the high-pass filter are on; automatic gain
            // control is off.
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        audioSource = peerConnectionFactory?.createAudioSource(constraints)
        localAudioTrack = peerConnectionFactory?.createAudioTrack("ARDAMSa0", audioSource)
        updateAudioCapture()
    }

    /**
     * Skipped when a sender already carries this track id, so the answering path cannot add the
     * same track twice.
     */
    private fun attachLocalAudio() {
        val track = localAudioTrack ?: return
        val pc = peerConnection ?: return
        if (pc.senders.any { it.track()?.id() == track.id() }) return
        pc.addTrack(track, listOf("ARDAMS"))
    }

    /**
     * Ensures exactly one video transceiver, created or switched to SEND_RECV, so video can start
     * later without renegotiating the m-line direction.
     */
    private fun reserveVideoTransceiver() {
        val pc = peerConnection ?: return
        val videoTransceiver = pc.transceivers
            ?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        if (videoTransceiver == null) {
            pc.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, listOf("ARDAMS"))
            )
        } else {
            videoTransceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        }
    }

    /**
     * Throws when the sender rejects the track, before bitrates or the track-change listener are
     * touched.
     */
    private fun attachLocalVideo(track: VideoTrack) {
        // Guarantee sender existence even if this path is later used outside startCall().
        reserveVideoTransceiver()
        val sender = peerConnection?.transceivers
            ?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
            ?.sender ?: return
        // A replacement transceiver/source must fail before applying its codec bitrate or
        // advertising a callback if the native sender rejected the track.
        if (!sender.setTrack(track, false)) error("Cannot attach video sender")
        applyVideoEncodingParameters()
        onLocalVideoTrackChanged?.invoke(track)
    }

    /**
     * Accepted only in STABLE. The answer uses empty constraints and its SDP is sent without
     * rewriting; failure only reports FAILED.
     */
    fun handleRemoteOffer(sdp: String) {
        val pc = peerConnection ?: return
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE) return
        // Stays false until the new offer is applied, which keeps the network callback quiet
        // during the exchange.
        isRemoteDescriptionSet = false
        pc.setRemoteDescription(object : SessionSdpObserver(pc) {
            override fun onSetSuccessMain() {
                if (peerConnection !== pc || !isActive) return
                isRemoteDescriptionSet = true
                onRemoteDescriptionReady?.invoke()
                if (peerConnection === pc && isActive) pc.createAnswer(object : SessionSdpObserver(pc) {
                    override fun onCreateSuccessMain(sd: SessionDescription?) {
                        if (peerConnection !== pc || !isActive || sd == null) return
                        pc.setLocalDescription(object : SessionSdpObserver(pc) {
                            override fun onSetSuccessMain() {
                                if (peerConnection === pc && isActive) {
                                    emitSignal(CallSignalEvent.Answer(sd.description, extractDtlsFingerprint(sd.description)))
                                }
                            }
                        }, sd)
                    }
                }, MediaConstraints())
            }
            override fun onSetFailureMain(error: String?) = emitState(WebRtcCallState.FAILED)
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /** Whether the active network uses Wi-Fi transport; this is not a connection probe. */
    private fun isWifiConnected(): Boolean {
        // Any missing service, network or capabilities counts as not Wi-Fi.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Seeds lastNetwork with the current network, so the first onAvailable for it does not count
     * as a change.
     */
    private fun registerNetworkCallback() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        lastNetwork = connectivityManager.activeNetwork
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only a switch between two known networks counts: null to A is not a change,
                // while A to B is.
                val changed = lastNetwork != null && lastNetwork != network
                lastNetwork = network
                if (changed && isActive && isRemoteDescriptionSet) emitState(WebRtcCallState.RECONNECTING)
            }

            override fun onLost(network: Network) {
                // Losing a network other than the last default one is ignored.
                if (network == lastNetwork && isActive && isRemoteDescriptionSet) emitState(WebRtcCallState.RECONNECTING)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Log.d("WebRtcCallEngine", "Network capabilities changed. isWifi=${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
                // Capability callbacks arrive off main; the bitrate is re-applied on main, and
                // only when this network is still the active one.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Bitrate belongs to the currently active transport, not to the transport
                    // captured when this callback was registered.
                    if (isActive && network == connectivityManager.activeNetwork) applyVideoEncodingParameters()
                }
            }
        }
        // Kept so dispose can unregister it; when registration fails it is still stored and
        // unregistration errors are ignored.
        networkCallback = callback
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Failed to register network callback", e)
        }
    }

    private fun unregisterNetworkCallback() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        networkCallback?.let { callback ->
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
            }
        }
        networkCallback = null
    }

    /**
     * Limits the video sender from two facts: whether the screen track is on it and whether the
     * active network is Wi-Fi. Does nothing without a sender, a track or encodings.
     */
    private fun applyVideoEncodingParameters() {
        val videoSender = peerConnection?.transceivers
            ?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
            ?.sender ?: return
        val activeTrack = videoSender.track() ?: return

        // Bind quality to the track now being published, not the transport that
        // existed when capture started.
        val isSharingScreen = screenTrack?.id() == activeTrack.id()
        try {
            val params = videoSender.parameters ?: return
            if (params.encodings.isEmpty()) return
            val onWifi = isWifiConnected()
            // Limits: screen on Wi-Fi 5,000,000 bps, screen otherwise 2,500,000, camera on Wi-Fi
            // 3,500,000, camera otherwise 2,000,000.
            val baseMaxBitrate = when {
                isSharingScreen && onWifi -> 5_000_000
                isSharingScreen -> 2_500_000
                onWifi -> 3_500_000
                else -> 2_000_000
            }
            for (encoding in params.encodings) {
                encoding.maxBitrateBps = baseMaxBitrate
                // Screen frames are capped at 24 fps on Wi-Fi and 20 otherwise, which matches the
                // capture rate chosen in startScreenShare; the camera is capped at 30.
                encoding.maxFramerate = if (isSharingScreen) {
                    if (onWifi) 24 else 20
                } else 30
                // No downscaling, so the encoder starts from the full captured resolution.
                encoding.scaleResolutionDownBy = 1.0
                encoding.networkPriority = 1
            }
            // Screen content keeps its resolution and gives up frame rate, while the camera
            // balances both.
            params.degradationPreference = if (isSharingScreen) RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION else RtpParameters.DegradationPreference.BALANCED
            // A rejected update leaves the previous parameters and is only logged.
            if (!videoSender.setParameters(params)) Log.w("WebRtcCallEngine", "Video sender rejected encoding parameters")
        } catch (e: Exception) {
            Log.e("WebRtcCallEngine", "Failed to apply HD encoding parameters", e)
        }
    }

    /**
     * Moves H.264 payload types to the front of the first video m-line so they are preferred. For
     * example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102" with 102 mapped to H264/90000 becomes "...
     * 102 96 97".
     */
    internal fun optimizeSdpForHdVideo(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val mLineIndex = lines.indexOfFirst { it.startsWith("m=video") }
        // The SDP is split on CRLF; without such separators, or without video, no m=video line is
        // found and the input is returned unchanged.
        if (mLineIndex == -1) return sdp
        
        // Collects H.264 payload numbers from every rtpmap line in the SDP.
        val h264PayloadTypes = lines.filter { it.startsWith("a=rtpmap:") && it.contains("H264/90000", ignoreCase = true) }
            .map { it.substringAfter("a=rtpmap:").substringBefore(" ") }
            
        if (h264PayloadTypes.isNotEmpty()) {
            val parts = lines[mLineIndex].split(" ").toMutableList()
            // More than three parts means the m-line lists at least one payload after its media,
            // port and protocol fields.
            if (parts.size > 3) {
                val mLineHeaders = parts.subList(0, 3)
                val payloadTypes = parts.subList(3, parts.size)
                val h264Payloads = h264PayloadTypes.filter { it in payloadTypes }
                val otherPayloads = payloadTypes.filter { it !in h264PayloadTypes }
                // H.264 entries come first in their rtpmap order, the others keep their order, and
                // distinct drops repeated numbers.
                val reorderedPayloads = (h264Payloads + otherPayloads).distinct()
                lines[mLineIndex] = (mLineHeaders + reorderedPayloads).joinToString(" ")
            }
        }
        return lines.joinToString("\r\n")
    }

    /**
     * Offers and answers are built only through this, so any description without a fingerprint
     * aborts the SDP step and is never signalled.
     */
    internal fun extractDtlsFingerprint(sdp: String): String =
        // Signalling must fail rather than send a description without a DTLS fingerprint.
        CallSignalSecurity.fingerprint(sdp) ?: error("Secure media fingerprint missing")

}
