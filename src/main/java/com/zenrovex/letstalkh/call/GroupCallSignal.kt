/*
 * Holds one group-call signaling message keyed by call id and action, with optional sdp,
 * candidate, member and replaced-call fields; sentAt defaults to the time of creation.
 */
package com.zenrovex.letstalkh.call

data class GroupCallSignal(
    val callId: String,
    val action: String,
    val sentAt: Long = System.currentTimeMillis(),
    val target: String = "",
    val video: Boolean = false,
    val members: List<String> = emptyList(),
    val sdp: String? = null,
    val fingerprint: String? = null,
    val mid: String? = null,
    val line: Int = 0,
    val candidate: String? = null,
    val replacesCallId: String? = null,
)
