package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A group message key kept for a message that has not arrived yet. */
@Entity(tableName = "skipped_group_message_keys")
data class SkippedGroupMessageKeyEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: String,
    val senderId: String,
    val messageIndex: Int,
    val messageKey: ByteArray,
    val createdAt: Long,
)
