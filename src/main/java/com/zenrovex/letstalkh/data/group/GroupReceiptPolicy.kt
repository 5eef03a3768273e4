/*
 * Decides which message types get per-member receipts, builds one receipt row per distinct joined
 * member, folds those rows into one status, and checks incoming receipt events against the current
 * time.
 */
package com.zenrovex.letstalkh.data.group

import com.zenrovex.letstalkh.data.MessageEntity

object GroupReceiptPolicy {
    fun tracks(message: MessageEntity): Boolean = message.type in setOf(
        "TEXT",
        "MEDIA",
        "AUDIO",
        "IMAGE",
        "VIDEO",
        "FILE",
        "DISAPPEARING_TEXT",
    )

    /**
     * Members with a user id sort first, so a shared pin produces a row keyed by user id rather
     * than by pin.
     */
    fun recipients(
        messageId: String,
        groupId: String,
        members: List<GroupMemberEntity>,
        own: Set<String>,
    ): List<GroupMessageReceiptEntity> {
        val seen = linkedSetOf<String>()
        return members
            .sortedBy { it.memberUserId.isBlank() }
            .filter { it.status == "joined" }
            .mapNotNull { member ->
                val aliases = setOf(member.memberUserId, member.memberPin).filter { it.isNotBlank() }.toSet()
                // Skips a member with no identity, with any alias that is the caller's own, or
                // with one already used by an earlier row.
                if (aliases.isEmpty() || aliases.any { it in own || it in seen }) return@mapNotNull null
                seen += aliases
                GroupMessageReceiptEntity(
                    messageId = messageId,
                    groupId = groupId,
                    memberId = member.memberUserId.ifBlank { member.memberPin },
                    memberPin = member.memberPin,
                    displayName = member.displayName.ifBlank { member.memberPin.ifBlank { "Group member" } },
                    profilePicUrl = member.profilePicUrl,
                )
            }
    }

    /**
     * Any row with neither time keeps the message at SENT, even if other rows are read.
     */
    fun status(rows: List<GroupMessageReceiptEntity>): String = when {
        rows.isEmpty() -> "SENT"
        rows.all { it.readAt != null } -> "READ"
        rows.any { it.deliveredAt == null && it.readAt == null } -> "SENT"
        else -> "DELIVERED"
    }

    fun valid(event: GroupReceiptEvent, now: Long): Boolean = when {
        event.version != 1 -> false
        event.groupId.isBlank() -> false
        event.messageId.isBlank() -> false
        event.deliveredAt <= 0 -> false
        // Times up to five minutes (300000 ms) past now are tolerated.
        event.deliveredAt > now + 300_000 -> false
        event.readAt != null && (event.readAt < event.deliveredAt || event.readAt > now + 300_000) -> false
        else -> true
    }
}
