/*
 * Signals the caller's optimized offer with its DTLS fingerprint once it is set as the local
 * description, or reports FAILED if setting it fails.
 */
package com.zenrovex.letstalkh.call

import org.webrtc.PeerConnection

internal fun WebRtcCallEngine.StartCallOfferObserver(
    pc: PeerConnection,
    optimizedSdp: String
): WebRtcCallEngine.SessionSdpObserver = object : WebRtcCallEngine.SessionSdpObserver(pc) {
    override fun onSetSuccessMain() {
        if (peerConnection !== pc || !isActive) return
        emitSignal(CallSignalEvent.Offer(
            sdp = optimizedSdp,
            dtlsFingerprint = extractDtlsFingerprint(optimizedSdp)
        ))
    }

    override fun onSetFailureMain(error: String?) {
        emitState(WebRtcCallState.FAILED)
    }
}
