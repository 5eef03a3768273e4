/*
 * Holds one message's ids, sender public key, nonce and ciphertext, all as non-null strings.
 */
package com.zenrovex.letstalkh.data.repository

data class IncomingPayload(
    val messageId: String,
    val senderId: String,
    val senderPublicKeyHex: String,
    val nonceHex: String,
    val cipherTextHex: String
)
