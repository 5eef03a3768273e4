/*
 * Call ICE servers with an expiry time and relay availability flag.
 */
package com.zenrovex.letstalkh.data.network

data class CallIceConfig(
    val iceServers: List<CallIceServer>,
    val expiresAt: Long,
    val relayAvailable: Boolean,
)
