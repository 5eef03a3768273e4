/*
 * Holds a registration reply; token is optional and defaults to null when absent.
 */
package com.zenrovex.letstalkh.data.network

data class RegisterResponse(
    val message: String,
    val user_id: String,
    val public_key: String,
    val token: String? = null
)
