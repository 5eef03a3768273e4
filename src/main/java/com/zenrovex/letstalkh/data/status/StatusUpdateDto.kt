/*
 * Carries one status update from a sender PIN: text or media fields, styling, an engagement
 * version and optional encrypted attachments.
 */
package com.zenrovex.letstalkh.data.status

/**
 * Fields left out default to a TEXT update lasting 5 seconds, stamped with the time this object is
 * built.
 */
data class StatusUpdateDto(
    val id: String,
    val senderPin: String,
    val userName: String? = null,
    val userAvatarUri: String? = null,
    val type: String = "TEXT",
    val mediaUri: String? = null,
    val caption: String? = null,
    val text: String? = null,
    val backgroundColor: Long = 0L,
    val fontIndex: Int = 0,
    val doodleOverlayUri: String? = null,
    val isHd: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 5,
    val isDeleted: Boolean = false,
    val engagementVersion: Int = 0,
    val encryptedMedia: StatusAttachment? = null,
    val encryptedOverlay: StatusAttachment? = null,
)
