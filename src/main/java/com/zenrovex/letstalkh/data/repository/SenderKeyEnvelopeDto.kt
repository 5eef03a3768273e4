/*
 * Hex ciphertext and signature, a chain index and an optional group.
 */
package com.zenrovex.letstalkh.data.repository

data class SenderKeyEnvelopeDto(
    val ciphertextHex: String,
    val chainIndex: Int,
    val signatureHex: String,
    val groupId: String? = null,
)
