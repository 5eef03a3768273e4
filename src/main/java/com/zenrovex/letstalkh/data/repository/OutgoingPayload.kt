/*
 * Pairs a recipient string with a payload string for sending.
 */
package com.zenrovex.letstalkh.data.repository

data class OutgoingPayload(
    val to: String,
    val payload: String
)
