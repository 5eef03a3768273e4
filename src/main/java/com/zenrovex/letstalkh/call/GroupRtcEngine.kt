/*
 * Runs a WebRTC mesh call for a group, keeping one PeerConnection per remote peer id that shares a
 * single local audio track and an optional front-preferred camera track. Offers, answers and ICE
 * candidates go out through the signal callback, and incoming ones enter through remote;
 * connection states and remote video tracks are reported through the other two callbacks. Every
 * observer result is posted to the main thread and dropped once close has run. The constructor
 * saves the audio mode and speaker state, and close puts them back.
 */
package com.zenrovex.letstalkh.call

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class GroupRtcEngine(
    context: Context,
    video: Boolean,
    private val servers: List<PeerConnection.IceServer>,
    private val signal: (String, GroupCallSignal) -> Unit,
    private val trackChanged: (String, VideoTrack?) -> Unit,
    private val stateChanged: (String, String) -> Unit,
    startMuted: Boolean = false,
    startCamera: Boolean = video,
) {
    private val main = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Read before init switches to MODE_IN_COMMUNICATION, so close(true) restores the pre-call
     * values.
     */
    private val oldMode = audioManager.mode
    private val oldSpeaker = audioManager.isSpeakerphoneOn
    val egl: EglBase = EglBase.create()
    private val adm = JavaAudioDeviceModule.builder(context)
        .setAudioAttributes(CallAudioRouting.attributes()).createAudioDeviceModule()
    private val appContext = context.applicationContext
    /**
     * Peer id to Link, in insertion order; link adds entries, while remove and close take them
     * out.
     */
    private val links = linkedMapOf<String, Link>()
    private val factory: PeerConnectionFactory
    private val audioSource: AudioSource
    private val audio: AudioTrack
    private var capturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var texture: SurfaceTextureHelper? = null
    var localVideo: VideoTrack? = null
        private set
    private var closed = false

    init {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(SafeVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        audioSource = factory.createAudioSource(MediaConstraints())
        audio = factory.createAudioTrack("group_audio", audioSource)
        // With startMuted the track still exists and is added to every connection, but it sends
        // silence until mute(false).
        audio.setEnabled(!startMuted)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        CallAudioRouting.speaker(context, video)
        if (video) {
            val enumerator = Camera2Enumerator(context)
            // Prefers the first front-facing camera, then any camera; with none, capturer stays
            // null and no video track is added to connections.
            val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull()
            capturer = camera?.let { enumerator.createCapturer(it, null) }
            capturer?.let { source ->
                videoSource = factory.createVideoSource(false)
                texture = SurfaceTextureHelper.create("GroupCamera", egl.eglBaseContext)
                source.initialize(texture, context, videoSource!!.capturerObserver)
                localVideo = factory.createVideoTrack("group_video", videoSource)
                localVideo?.setEnabled(startCamera)
                // Capture runs at 640x360 and 20 fps only when the camera starts enabled;
                // otherwise camera(true) starts it later with the same format.
                if (startCamera) source.startCapture(640, 360, 20)
            }
        }
    }

    // Runs the block on the main thread unless the engine has been closed meanwhile.
    private fun main(block: () -> Unit) {
        main.post { if (!closed) block() }
    }
    /**
     * Returns the existing link for a peer, or builds a new connection, so offer and remote also
     * create links for unknown peers.
     */
    private fun link(peer: String): Link = links[peer] ?: run {
        // Caps the mesh at seven connections: when seven links exist, a new peer id throws
        // IllegalStateException, while known peers still resolve.
        check(links.size < 7)
        val pc = checkNotNull(factory.createPeerConnection(
            PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            },
            object : PeerConnectionObserverAdapter() {
                // ICE signals carry an empty first field plus the candidate string, mid and m-line
                // index, which remote reads back.
                override fun onIceCandidate(candidate: IceCandidate) = main { signal(peer, GroupCallSignal("", "ICE", candidate = candidate.sdp, mid = candidate.sdpMid, line = candidate.sdpMLineIndex)) }
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = main {
                    // Collapses ICE states into four labels; NEW, CHECKING and CLOSED all read as
                    // "Connecting".
                    stateChanged(peer, when (state) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> "Connected"
                        PeerConnection.IceConnectionState.FAILED -> "Connection failed"
                        PeerConnection.IceConnectionState.DISCONNECTED -> "Reconnecting"
                        else -> "Connecting"
                    })
                }
                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) = main {
                    val track = receiver?.track()
                    track?.setEnabled(true)
                    // Only video tracks reach trackChanged; remote audio tracks are just enabled
                    // and play through the audio device module.
                    if (track is VideoTrack) trackChanged(peer, track)
                }
            },
        ))
        // Both local tracks are added at creation, so every offer or answer from this connection
        // includes them.
        pc.addTrack(audio, listOf("group"))
        localVideo?.let { pc.addTrack(it, listOf("group")) }
        // Limits each outgoing video encoding to 500 kbps and 20 fps; the parameters must be read,
        // edited and set back for the change to apply.
        pc.senders.filter { it.track()?.kind() == "video" }.forEach { sender ->
            val parameters = sender.parameters
            parameters.encodings.forEach { it.maxBitrateBps = 500_000; it.maxFramerate = 20 }
            sender.parameters = parameters
        }
        Link(pc).also { links[peer] = it }
    }

    fun offer(peer: String) {
        val current = link(peer)
        current.pc.createOffer(
            description(peer, current.pc, "OFFER"),
            MediaConstraints(),
        )
    }

    /**
     * Builds the observer for a created offer or answer: it fingerprints the SDP, sets it as the
     * local description, and sends it with that fingerprint only after the set succeeds.
     */
    private fun description(peer: String, pc: PeerConnection, action: String) = object : SdpObserverAdapter() {
        override fun onCreateSuccess(description: SessionDescription?) = main {
            description ?: return@main
            val fingerprint = CallSignalSecurity.fingerprint(description.description)
                ?: run { stateChanged(peer, "Secure media failed"); return@main }
            pc.setLocalDescription(
                object : SdpObserverAdapter() {
                    override fun onSetSuccess() = main {
                        signal(peer, GroupCallSignal("", action, sdp = description.description, fingerprint = fingerprint))
                    }; override fun onSetFailure(error: String?) = main { stateChanged(peer, "Negotiation failed") }
                },
                description,
            )
        }
        override fun onCreateFailure(error: String?) = main { stateChanged(peer, "Negotiation failed") }
    }

    fun remote(peer: String, signal: GroupCallSignal) {
        val current = link(peer)
        if (signal.action == "ICE") {
            val candidate = IceCandidate(signal.mid, signal.line, signal.candidate!!)
            // Candidates that arrive before the remote description are buffered, at most 128 of
            // them; later ones are dropped until the description is set.
            if (current.remoteSet) current.pc.addIceCandidate(candidate)
            else if (current.pending.size < 128) current.pending += candidate
            return
        }
        // A description that fails validation is ignored silently, with no state reported.
        if (!CallSignalSecurity.validDescription(signal.sdp, signal.fingerprint)) return
        // Any action other than "OFFER" is treated as an answer.
        val type = if (signal.action == "OFFER") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        current.pc.setRemoteDescription(
            object : SdpObserverAdapter() {
                override fun onSetSuccess() = main {
                    // The flag is set before the buffered candidates are flushed, so candidates
                    // arriving after this go straight to addIceCandidate.
                    current.remoteSet = true
                    current.pending.forEach(current.pc::addIceCandidate)
                    current.pending.clear()
                    // Receiving an offer makes this side answer; receiving an answer completes
                    // negotiation.
                    if (type == SessionDescription.Type.OFFER) current.pc.createAnswer(description(peer, current.pc, "ANSWER"), MediaConstraints())
                }
                override fun onSetFailure(error: String?) = main { stateChanged(peer, "Negotiation failed") }
            },
            SessionDescription(type, signal.sdp!!),
        )
    }

    fun remove(peer: String) {
        links.remove(peer)?.let { current -> current.pc?.let { it.close(); it.dispose() } }
        // Always reports a null track, even for an unknown peer, so any remote view for that id
        // can be cleared.
        trackChanged(peer, null)
    }

    fun mute(value: Boolean) {
        audio.setEnabled(!value)
    }
    fun speaker(value: Boolean) {
        CallAudioRouting.speaker(appContext, value)
    }
    fun camera(value: Boolean) {
        localVideo?.setEnabled(value)
        // Stopping is wrapped because stopCapture can throw when capture was never started.
        if (value) capturer?.startCapture(640, 360, 20) else runCatching { capturer?.stopCapture() }
    }
    fun switchCamera() { capturer?.switchCamera(null) }

    /**
     * Idempotent through closed, which also stops any blocks already posted from running.
     */
    fun close(restoreAudio: Boolean = true) {
        if (closed) return
        closed = true
        // Peer connections are closed before the tracks, sources, factory, audio module and EGL
        // context they use are disposed.
        links.values.forEach { it.pc?.let(PeerConnection::close); it.pc?.dispose() }
        links.clear()
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); localVideo?.dispose(); videoSource?.dispose(); texture?.dispose()
        audio.dispose(); audioSource.dispose(); factory.dispose(); adm.release(); egl.release()
        // Passing false leaves audio routing, mode and speaker as they are.
        if (restoreAudio) {
            CallAudioRouting.clear(appContext)
            audioManager.isSpeakerphoneOn = oldSpeaker
            audioManager.mode = oldMode
        }
    }

    /**
     * Per-peer state: remoteSet becomes true once a remote description is applied, and pending
     * holds the ICE candidates received before that.
     */
    private data class Link(
        val pc: PeerConnection,
        var remoteSet: Boolean = false,
        val pending: MutableList<IceCandidate> = mutableListOf(),
    )
}
