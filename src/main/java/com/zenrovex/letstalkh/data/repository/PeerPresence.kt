package com.zenrovex.letstalkh.data.repository

/** Current presence known for one peer. */
data class PeerPresence(
    val userId: String,
    val pin: String = "",
    val online: Boolean = false,
    val lastSeen: Long = 0,
    val mediaVersion: Int = 1,
)
