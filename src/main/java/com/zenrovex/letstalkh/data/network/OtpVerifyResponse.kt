/*
 * Verification result for an email, with a status and a verification token.
 */
package com.zenrovex.letstalkh.data.network

data class OtpVerifyResponse(
    val status: String,
    val email: String,
    val verification_token: String
)
