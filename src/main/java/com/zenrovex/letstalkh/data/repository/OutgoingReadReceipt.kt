/*
 * Read receipt naming one recipient and the message ids it covers.
 */
package com.zenrovex.letstalkh.data.repository

data class OutgoingReadReceipt(
    val type: String,
    val to: String,
    val messageIds: List<String>,
)
