/*
 * Outgoing message whose body is an EncryptedPacket rather than a string; expiry and report
 * commitment default to null.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket

data class OutgoingRatchetPayload(
    val to: String,
    val messageId: String,
    val packet: EncryptedPacket,
    val sentAt: Long,
    val expiresAt: Long? = null,
    val reportCommitment: String? = null
)
