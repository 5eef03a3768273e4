package com.zenrovex.letstalkh

import android.media.AudioManager
import com.zenrovex.letstalkh.call.ActiveCallInfo
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.GroupCallSession
import com.zenrovex.letstalkh.call.canShowVideoPip
import com.zenrovex.letstalkh.data.db.entities.CallMediaType

/**
 * A call counts as live unless info is null or its state is IDLE or ENDED. A group session only
 * counts once it has joined.
 */
internal fun MainActivity.updateCallUi(info: ActiveCallInfo?, session: GroupCallSession?) {
    // Live call (DM or group) -> call volume stream (STREAM_VOICE_CALL);
    // otherwise the default stream type.
    val callLive = info != null && info.state !in
        setOf(CallState.IDLE, CallState.ENDED)
    // A group session that has not joined yet keeps the default stream.
    volumeControlStream = if (callLive ||
        (session != null && session.joined)
    ) {
        AudioManager.STREAM_VOICE_CALL
    } else {
        AudioManager.USE_DEFAULT_STREAM_TYPE
    }
    // Whether a video picture-in-picture window can be offered for the current call.
    videoPipAvailable = info != null && info.canShowVideoPip() ||
        (session != null && session.joined && session.video)
    // Video is involved in the live call on either side (camera or screen share).
    val videoCallActive = callLive && info != null &&
        (info.mediaType == CallMediaType.AUDIO_VIDEO || info.isVideoOn ||
            info.isRemoteVideoEnabled || info.isScreenSharing || info.isRemoteScreenSharing)
    // Capture permissions granted by the remote side; they only count during a video call.
    val screenshotAllowed =
        videoCallActive && info?.remoteConsent?.screenshotAllowed == true
    val videoRecordAllowed =
        videoCallActive && info?.remoteConsent?.videoRecordAllowed == true

    // A joined group video session turns the capture policy on. Both permission flags stay false
    // there, because they need DM call info.
    applyCallCapturePolicy(
        screenshotAllowed,
        videoRecordAllowed,
        videoCallActive || (session != null && session.joined && session.video)
    )
    updateCallWindow(intent)
    // Refresh the PiP parameters immediately when the call state changes.
    updatePictureInPicture()
    // Closes the PiP window once no call is left.
    if (isInPictureInPictureMode && !callLive && session == null) finish()
}
