/*
 * Carries a reportable message's id, text, edit revision and optional expiry.
 */
package com.zenrovex.letstalkh.security

data class MessageReportPreview(
    val messageId: String,
    val text: String,
    val revision: Long,
    val expiresAt: Long?,
)
