/*
 * Holds one chat message row as an immutable data class; the defaults describe a plain sent text
 * message with no reactions, expiry, schedule, edit or deletion.
 */
package com.zenrovex.letstalkh.data

/**
 * MessagePrivacy reads type, content, isSentByMe and the nullable deletedAt, scheduledAt and
 * expiresAtTimestamp fields, where null counts as unset, to decide whether a row can be exported,
 * edited or transcribed.
 */
data class MessageEntity(
    val messageId: String,
    val peerId: String,
    val content: String,
    val timestamp: Long,
    val isSentByMe: Boolean,
    val status: String = "SENT",
    val type: String = "TEXT",
    val replyToId: String? = null,
    val disappearAfterMs: Long? = null,
    val expiresAtTimestamp: Long? = null,
    val isStarred: Boolean = false,
    val forwardedFrom: String? = null,
    val translatedContent: String? = null,
    val generatedVoiceUri: String? = null,
    val scheduledAt: Long? = null,
    val deletedAt: Long? = null,
    val editedAt: Long? = null,
    val myReaction: String? = null,
    val peerReaction: String? = null,
    val myReactionAt: Long = 0L,
    val peerReactionAt: Long = 0L,
    val groupReceiptSnapshot: Boolean = false,
    val groupReceiptVersion: Int = 0,
    val reportProof: String? = null
)
