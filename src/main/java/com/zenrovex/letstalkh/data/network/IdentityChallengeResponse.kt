/*
 * Carries an identity challenge id, message and hex public key, with all three required.
 */
package com.zenrovex.letstalkh.data.network

data class IdentityChallengeResponse(
    val challenge_id: String,
    val message: String,
    val public_key_hex: String,
)
