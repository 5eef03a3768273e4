package com.zenrovex.letstalkh.crypto.call

/**
 * Payload structure used locally on signaling plaintext objects (pre-encryption / post-decryption).
 */
data class CallSignalPayload(
    val type: String,
    val sdp: String? = null,
    val dtlsFingerprint: String? = null,
    val mediaType: String? = null,
    val supportedCodecs: SupportedCodecs? = null,
    val enabled: Boolean? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val callerDisplayName: String? = null,
    val callerEphemeralKeyHex: String? = null,
    val reason: String? = null
)
