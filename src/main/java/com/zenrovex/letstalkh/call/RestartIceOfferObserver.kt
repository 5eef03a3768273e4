/*
 * Handles the result of applying an ICE restart offer locally: on success the offer is signalled
 * to the peer, and on failure restartFailed takes over.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal fun WebRtcCallEngine.RestartIceOfferObserver(
    pc: PeerConnection,
    description: SessionDescription
): WebRtcCallEngine.SessionSdpObserver = object : WebRtcCallEngine.SessionSdpObserver(pc) {
    override fun onSetSuccessMain() {
        if (peerConnection !== pc || !isActive) return
        Log.i("WebRtcCallEngine", "Sending ICE restart offer")
        val offer = CallSignalEvent.Offer(
            sdp = description.description,
            dtlsFingerprint = extractDtlsFingerprint(description.description)
        )
        // The offer is recorded in pendingRestartOffer before it is emitted.
        pendingRestartOffer = offer
        emitSignal(offer)
    }

    override fun onSetFailureMain(error: String?) {
        restartFailed(pc, error)
    }
}
