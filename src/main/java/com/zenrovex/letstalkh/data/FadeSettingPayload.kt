package com.zenrovex.letstalkh.data

/**
 * Fade setting change: optional duration and expiry, when it changed, and the session it belongs to.
 */
data class FadeSettingPayload(
    val durationMs: Long?,
    val expiresAt: Long?,
    val changedAt: Long,
    val sessionId: String,
)
