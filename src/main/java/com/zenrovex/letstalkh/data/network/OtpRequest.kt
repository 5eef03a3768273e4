/*
 * Email code request whose signup flag is false unless the caller sets it.
 */
package com.zenrovex.letstalkh.data.network

data class OtpRequest(
    val email: String,
    val signup: Boolean = false
)
