/*
 * Contact request body naming sender and receiver pins plus a message text.
 */
package com.zenrovex.letstalkh.data.network

data class SendContactRequestBody(
    val sender_pin: String,
    val receiver_pin: String,
    val message: String
)
