package com.zenrovex.letstalkh.data

/**
 * The plaintext of a text message, sent as Gson JSON: the text with its type, reply, forward and
 * fade fields, like MediaMessagePayload for media. [groupReceiptVersion] 1 marks a group message
 * whose read receipts are kept per member; [reportOpening] opens the report commitment sent beside
 * the packet.
 */
data class TextMessagePayload(
    val text: String,
    val type: String,
    val replyToId: String?,
    val forwardedFrom: String?,
    val disappearAfterMs: Long?,
    val expiresAtTimestamp: Long?,
    val groupReceiptVersion: Int,
    val reportOpening: String?
)
