package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallMediaType

/**
 * Data class holding all state for a single ongoing call.
 */
data class ActiveCallInfo(
    val callId: String,
    val peerId: String,
    val peerName: String,
    val direction: CallDirection,
    val mediaType: CallMediaType = CallMediaType.AUDIO_ONLY,
    val state: CallState = CallState.IDLE,
    val startedAt: Long = System.currentTimeMillis(),
    val connectedAt: Long? = null,
    val endedAt: Long? = null,
    val isMuted: Boolean = false,
    val isRemoteAudioMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isOnHold: Boolean = false,
    val isVideoOn: Boolean = false,
    val isLocalVideoEnabled: Boolean = false,
    val isRemoteVideoEnabled: Boolean = false,
    val isScreenSharing: Boolean = false,
    /** When [isScreenSharing], whether this app's own content is included in the share. */
    val includeAppInScreenShare: Boolean = false,
    /**
     * When [isScreenSharing], whether this device shares its audio with the peer (off by default).
     */
    val isScreenAudioEnabled: Boolean = false,
    val isRemoteScreenSharing: Boolean = false,
    val isReconnecting: Boolean = false,
    /**
     * Local background processing is active for this call.
     */
    val isBackgroundBlurEnabled: Boolean = false,
    val connectionNotice: String? = null,
    // The user-facing recording state.
    val isRecording: Boolean = false,
    /** epoch-ms the recording started; null when not recording. */
    val recordingStartedAt: Long? = null,
    /** On-device path of the recording; null until available. */
    val recordingPath: String? = null,
    // The other party's consent state and the latest privacy event.
    val remoteConsent: RemoteConsent = RemoteConsent(),
    val captureAlert: CaptureAlert? = null,
    /**
     * Non-null when recording is not allowed for this call: the text to show instead.
     */
    val recordingDisallowedMessage: String? = null,
    /**
     * True once the safety number for this call has been marked verified.
     */
    val safetyNumberVerified: Boolean = false,
    /**
     * The short authentication code for the current session. Empty when it isn't available yet.
     */
    val sasCode: String = "",
    /**
     * The peer's profile-photo URL; null when the peer has no photo.
     */
    val peerPhotoUrl: String? = null
)
