package com.zenrovex.letstalkh.data

object MessagePrivacy {
    const val REMOVED = "EPHEMERAL_REMOVED"
    const val CONTROL = "EPHEMERAL_CONTROL"
    const val FADE_NOTICE = "FADE_NOTICE"
    const val MISSED_CALL_NOTICE = "MISSED_CALL_NOTICE"
    // Group membership notice rows; excluded from export.
    const val GROUP_NOTICE_PREFIX = "group-event-"
    const val GROUP_MEMBER_JOINED = "GROUP_MEMBER_JOINED"
    const val GROUP_MEMBER_REMOVED = "GROUP_MEMBER_REMOVED"

    // Supported fade durations.
    val fadeDurations: List<Long> =
        listOf(15L * 60_000L, 60L * 60_000L, 24L * 60L * 60_000L, 2L * 24L * 60L * 60_000L, 3L * 24L * 60L * 60_000L)

    fun isGroupMembershipNotice(message: MessageEntity): Boolean =
        message.messageId.startsWith(GROUP_NOTICE_PREFIX) &&
            (message.type == GROUP_MEMBER_JOINED || message.type == GROUP_MEMBER_REMOVED)

    /**
     * Null or any value outside fadeDurations yields null.
     */
    fun validDuration(ms: Long?): Long? = ms?.takeIf { it in fadeDurations }

    /**
     * Clamps at Long.MAX_VALUE instead of overflowing, e.g. sentAt 1,000 plus 15 minutes gives
     * 901,000.
     */
    fun expiry(sentAt: Long, duration: Long?): Long? =
        validDuration(duration)
            ?.let { if (sentAt <= Long.MAX_VALUE - it) sentAt + it else Long.MAX_VALUE }

    /**
     * A sessionEnd of 0 or less means no cap. Otherwise the earlier time wins, e.g. expiry 901,000
     * and end 500,000 give 500,000.
     */
    fun sessionExpiry(sentAt: Long, duration: Long?, sessionEnd: Long): Long? {
        // A session that ended at or before the send time gives no expiry.
        if (sessionEnd > 0L && sessionEnd <= sentAt) return null
        val retention = expiry(sentAt, duration) ?: return null
        return if (sessionEnd > 0L) minOf(retention, sessionEnd) else retention
    }

    fun isGhost(type: String): Boolean = type == "GHOST_TEXT" || type == "GHOST_MEDIA"

    /**
     * Any non-null disappearAfterMs blocks export, even one that validDuration rejects.
     */
    fun canExport(message: MessageEntity): Boolean =
        !message.content.startsWith("LOCAL_MEDIA::") &&
            !isGhost(message.type) &&
            message.disappearAfterMs == null &&
            message.type !in setOf(REMOVED, CONTROL, FADE_NOTICE) &&
            !isGroupMembershipNotice(message)

    /** True for exportable, untranslated media rows, or own audio rows, that are not deleted, scheduled or expiring. */
    fun canRequestVoiceTranscription(message: MessageEntity): Boolean =
        canExport(message) &&
            message.deletedAt == null &&
            message.scheduledAt == null &&
            message.expiresAtTimestamp == null &&
            message.translatedContent == null &&
            (message.type == "MEDIA" || message.type == "AUDIO" && message.isSentByMe)

    /**
     * True for own, sent, non-deleted rows that have not yet expired and are
     * either text or media with caption items.
     */
    fun canEdit(message: MessageEntity, now: Long = System.currentTimeMillis()): Boolean =
        message.isSentByMe &&
            message.scheduledAt == null &&
            message.deletedAt == null &&
            (message.expiresAtTimestamp == null || message.expiresAtTimestamp > now) &&
            (message.type == "TEXT" || MediaCaptionEdit.items(message).isNotEmpty())

    /**
     * Cases mirror fadeDurations. Null or any other value reads as "Off".
     */
    fun label(ms: Long?): String =
        when (ms) {
            15L * 60_000L -> "15 minutes"
            60L * 60_000L -> "1 hour"
            24L * 60L * 60_000L -> "24 hours"
            2L * 24L * 60L * 60_000L -> "2 days"
            3L * 24L * 60L * 60_000L -> "3 days"
            else -> "Off"
        }
}
