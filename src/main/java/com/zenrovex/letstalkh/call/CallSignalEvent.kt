/*
 * A closed set of call-signalling messages. Offers and answers carry SDP plus a DTLS fingerprint,
 * ICE candidates carry media-line fields, and EndCall carries no data.
 */
package com.zenrovex.letstalkh.call

sealed class CallSignalEvent {
    data class Offer(
        val sdp: String,
        val dtlsFingerprint: String,
    ) : CallSignalEvent()

    data class Answer(
        val sdp: String,
        val dtlsFingerprint: String,
    ) : CallSignalEvent()

    data class IceCandidate(
        val sdpMid: String,
        val sdpMLineIndex: Int,
        val sdp: String,
    ) : CallSignalEvent()

    object EndCall : CallSignalEvent()
}
