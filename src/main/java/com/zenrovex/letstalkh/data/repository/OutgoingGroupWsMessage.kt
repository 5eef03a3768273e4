/*
 * Outgoing group message with a string payload; expiry and report commitment default to null.
 */
package com.zenrovex.letstalkh.data.repository

data class OutgoingGroupWsMessage(
    val to: String,
    val messageId: String,
    val payload: String,
    val sentAt: Long,
    val expiresAt: Long? = null,
    val reportCommitment: String? = null
)
