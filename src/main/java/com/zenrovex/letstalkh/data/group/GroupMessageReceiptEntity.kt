package com.zenrovex.letstalkh.data.group

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One row per message and member; a null deliveredAt or readAt means that member has not reported
 * that step yet.
 */
@Entity(tableName = "group_message_receipts", primaryKeys = ["message_id", "member_id"])
data class GroupMessageReceiptEntity(
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "group_id") val groupId: String,
    @ColumnInfo(name = "member_id") val memberId: String,
    @ColumnInfo(name = "member_pin") val memberPin: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "profile_pic_url") val profilePicUrl: String,
    @ColumnInfo(name = "delivered_at") val deliveredAt: Long? = null,
    @ColumnInfo(name = "read_at") val readAt: Long? = null,
)
