package com.zenrovex.letstalkh.data.status

/**
 * One viewer on the user's own status.
 */
data class StatusViewer(
    val peerId: String,
    val pin: String,
    val name: String,
    val viewedAt: Long,
    val likedAt: Long? = null,
    val screenshotAt: Long? = null,
    val reaction: String? = null,
    val reactedAt: Long? = null,
)
