/*
 * Payload pairing an email with the OTP code submitted for verification.
 */
package com.zenrovex.letstalkh.data.network

data class OtpVerifyRequest(
    val email: String,
    val otp: String
)
