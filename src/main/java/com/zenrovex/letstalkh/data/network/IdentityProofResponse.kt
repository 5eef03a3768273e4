/*
 * Server reply to an identity proof: account id, PIN, public key, token.
 */
package com.zenrovex.letstalkh.data.network

data class IdentityProofResponse(
    val user_id: String, val pin: String, val public_key_hex: String, val token: String
)
