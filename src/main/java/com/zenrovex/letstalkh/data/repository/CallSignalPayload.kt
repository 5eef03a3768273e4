/*
 * One call signal, carried inside a ratchet-encrypted 1:1 message as "CALL_SIGNAL::" plus its Gson
 * JSON. On receipt it is parsed and emitted on incomingCallSignals, and a payload that fails to
 * parse is dropped. Only type is required; every other field defaults to null.
 */
package com.zenrovex.letstalkh.data.repository

import com.google.gson.annotations.SerializedName
import com.zenrovex.letstalkh.call.MissedCallEvent
import com.zenrovex.letstalkh.crypto.call.SupportedCodecs

/**
 * sentAt defaults to the local clock when the object is built, so a sender that leaves it out
 * stamps construction time.
 */
data class CallSignalPayload(
    val type: String,
    val sdp: String? = null,
    val dtlsFingerprint: String? = null,
    val mediaType: String? = null,
    val supportedCodecs: SupportedCodecs? = null,
    val enabled: Boolean? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val captureConsent: CaptureConsent? = null,
    val captureKind: String? = null,
    val missedCall: MissedCallEvent? = null,
    val callId: String? = null,
    val sentAt: Long = System.currentTimeMillis(),
    // The `@SerializedName` makes the Gson wire key explicit, independent of the field name.
    @SerializedName("videoUpgradeId")
    val videoUpgradeId: String? = null,
)
