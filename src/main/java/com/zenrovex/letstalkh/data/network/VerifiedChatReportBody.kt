/*
 * Report body about one message; all seven fields are required and none may be null.
 */
package com.zenrovex.letstalkh.data.network

data class VerifiedChatReportBody(
    val attempt_id: String,
    val reason: String,
    val message_id: String,
    val revision: Long,
    val text: String,
    val opening: String,
    val receipt: String
)
