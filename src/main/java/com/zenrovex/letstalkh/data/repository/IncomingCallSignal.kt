/*
 * Holds one incoming call signal with its sender; aliases default to empty and peer name to null.
 */
package com.zenrovex.letstalkh.data.repository

data class IncomingCallSignal(
    val type: String,
    val senderId: String,
    val callSignal: CallSignalPayload,
    val senderAliases: List<String> = emptyList(),
    val peerName: String? = null,
)
