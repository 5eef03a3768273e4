/*
 * Builds the observer used when answering a remote offer: the created answer is rewritten by
 * optimizeSdpForHdVideo and applied as the local description, and it is signalled to the peer with
 * its DTLS fingerprint only after that succeeds.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal fun WebRtcCallEngine.AnswerCreateObserver(
    pc: PeerConnection
): WebRtcCallEngine.SessionSdpObserver = object : WebRtcCallEngine.SessionSdpObserver(pc) {
    override fun onCreateSuccessMain(sdp: SessionDescription?) {
        // Drops results that belong to a replaced peer connection or an ended call.
        if (peerConnection !== pc || !isActive) return
        Log.d("WebRtcCallEngine", "Answer SDP created successfully")
        val answer = sdp ?: return
        val optimizedSdp = optimizeSdpForHdVideo(answer.description)
        // The answer signalled to the peer is the optimized SDP that was applied locally
        pc.setLocalDescription(object : WebRtcCallEngine.SessionSdpObserver(pc) {
            override fun onSetSuccessMain() {
                if (peerConnection !== pc || !isActive) return
                emitSignal(CallSignalEvent.Answer(
                    sdp = optimizedSdp,
                    dtlsFingerprint = extractDtlsFingerprint(optimizedSdp)
                ))
            }

            override fun onSetFailureMain(error: String?) {
                emitState(WebRtcCallState.FAILED)
            }
        }, SessionDescription(answer.type, optimizedSdp))
    }

    override fun onCreateFailureMain(error: String?) {
        Log.e("WebRtcCallEngine", "Failed to create answer: $error")
        // A failure to create the answer also ends the call, while a failed setLocalDescription
        // only reports FAILED.
        emitState(WebRtcCallState.FAILED)
        endCall()
    }
}
