/*
 * Room row holding one member's delivery and read times for one group message, keyed by message
 * and member.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Entity

@Entity(tableName = "group_message_receipts", primaryKeys = ["messageId", "memberId"])
data class GroupMessageReceiptEntity(
    val messageId: String,
    val groupId: String,
    val memberId: String,
    val memberPin: String,
    val displayName: String,
    val profilePicUrl: String,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
)
