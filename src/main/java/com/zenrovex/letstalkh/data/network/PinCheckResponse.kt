/*
 * Reports whether a PIN is available, with an optional message.
 */
package com.zenrovex.letstalkh.data.network

data class PinCheckResponse(
    val pin: String,
    val available: Boolean,
    val message: String? = null
)
