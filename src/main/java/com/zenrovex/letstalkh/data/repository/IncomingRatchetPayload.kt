/*
 * Wraps an EncryptedPacket with message and sender ids; all fields are nullable, but only sentAt
 * and reportReceipt default to null.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.crypto.ratchet.EncryptedPacket

data class IncomingRatchetPayload(
    val messageId: String?,
    val senderId: String?,
    val packet: EncryptedPacket?,
    val sentAt: Long? = null,
    val reportReceipt: String? = null
)
