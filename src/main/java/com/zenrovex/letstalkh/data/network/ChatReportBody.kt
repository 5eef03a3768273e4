package com.zenrovex.letstalkh.data.network

/**
 * Request body for reporting a chat, optionally pointing at a message and
 * carrying a screenshot.
 */
data class ChatReportBody(
    val peer_id: String,
    val reason: String,
    val message_id: String? = null,
    val screenshot: String? = null,
)
