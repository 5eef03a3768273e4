/*
 * Message record where type, messageId and status have no default and must be passed, possibly as
 * null; the other fields default to null.
 */
package com.zenrovex.letstalkh.data.repository

data class IncomingWsMessage(
    val type: String?,
    val messageId: String?,
    val messageIds: List<String>? = null,
    val status: String?,
    val senderId: String? = null,
    val from: String? = null,
    val payload: String? = null,
    val reportReceipt: String? = null
)
