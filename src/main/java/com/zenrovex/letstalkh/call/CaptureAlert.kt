package com.zenrovex.letstalkh.call

/** Capture notice naming the peer and when it happened. */
data class CaptureAlert(
    val kind: String,
    val peerName: String,
    val timestamp: Long = System.currentTimeMillis(),
)
