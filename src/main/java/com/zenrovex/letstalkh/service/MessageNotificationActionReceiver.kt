package com.zenrovex.letstalkh.service

import com.zenrovex.letstalkh.data.MessageEntity

/**
 * Only incoming, undeleted messages that do not expire, and only of the listed types.
 */
fun MessageEntity.supportsNotificationActions() =
    !isSentByMe && deletedAt == null && disappearAfterMs == null && expiresAtTimestamp == null &&
        (type == "TEXT" || type == "MEDIA" || type == "AUDIO" || type == "LOCATION" || type == "STATUS_REPLY")
