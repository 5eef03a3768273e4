/*
 * Holds registration input; pin and public key are required, while email, verification token and
 * referral code default to null.
 */
package com.zenrovex.letstalkh.data.network

data class RegisterRequest(
    val pin: String,
    val public_key: String,
    val email: String? = null,
    val verification_token: String? = null,
    val referral_code: String? = null
)
