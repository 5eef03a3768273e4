package com.zenrovex.letstalkh.data.group

import androidx.room.Entity

/** Tracks which peer read which group message (for the seen-count receipt). */
@Entity(tableName = "group_message_read_receipts")
data class GroupMessageReadReceiptEntity(
    val messageId: String,
    val groupId: String,
    val readerId: String,
    val readAt: Long = System.currentTimeMillis()
)
