/*
 * Repair request whose expiry, unlike the other outgoing types, is required and non-null.
 */
package com.zenrovex.letstalkh.data.repository

internal data class OutgoingRepairRequest(
    val to: String,
    val messageId: String,
    val payload: String,
    val sentAt: Long,
    val expiresAt: Long
)
