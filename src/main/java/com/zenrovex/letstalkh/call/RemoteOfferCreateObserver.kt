/*
 * Observer for an answer to a remote offer: the created SDP is applied locally unchanged and, once
 * it is set, signalled as an Answer with its DTLS fingerprint.
 */
package com.zenrovex.letstalkh.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal fun WebRtcCallEngine.RemoteOfferCreateObserver(
    pc: PeerConnection
): WebRtcCallEngine.SessionSdpObserver = object : WebRtcCallEngine.SessionSdpObserver(pc) {
    override fun onCreateSuccessMain(sdp: SessionDescription?) {
        val description = sdp ?: return
        pc.setLocalDescription(object : WebRtcCallEngine.SessionSdpObserver(pc) {
            override fun onSetSuccessMain() {
                // Signals only if this connection is still current and the call is active.
                if (peerConnection === pc && isActive) {
                    emitSignal(CallSignalEvent.Answer(
                        sdp = description.description,
                        dtlsFingerprint = extractDtlsFingerprint(description.description)
                    ))
                }
            }

            override fun onSetFailureMain(error: String?) {
                emitState(WebRtcCallState.FAILED)
            }
        }, description)
    }

    override fun onCreateFailureMain(error: String?) {
        // Failures to create or to set the description report FAILED without ending the call.
        emitState(WebRtcCallState.FAILED)
    }
}
