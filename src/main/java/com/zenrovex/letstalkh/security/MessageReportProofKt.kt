/*
 * Builds a report preview from a received text message, or returns null when the message is
 * ineligible.
 */
@file:JvmName("MessageReportProofKt")

package com.zenrovex.letstalkh.security

import com.zenrovex.letstalkh.data.MessageEntity

fun MessageEntity.reportPreview(now: Long): MessageReportPreview? {
    // Excludes sent, non-text, deleted, scheduled, proofless or blank messages, those expiring at
    // or before now, and disappearing ones still without an expiry timestamp.
    if (
        isSentByMe ||
        type != "TEXT" ||
        deletedAt != null ||
        scheduledAt != null ||
        reportProof.isNullOrBlank() ||
        content.isBlank() ||
        expiresAtTimestamp.let { it != null && it <= now } ||
        (disappearAfterMs != null && expiresAtTimestamp == null)
    ) return null
    // The revision is editedAt, or 0 for a message that was never edited.
    return MessageReportPreview(messageId, content, editedAt ?: 0L, expiresAtTimestamp)
}
