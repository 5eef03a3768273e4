/*
 * OTP reply carrying a message, the email and an expires_in value.
 */
package com.zenrovex.letstalkh.data.network

data class OtpResponse(
    val message: String,
    val email: String,
    val expires_in: Int
)
