package com.zenrovex.letstalkh.data.group

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per PIN per group. id is not part of the key, so REPLACE matches on groupId and
 * memberPin.
 */
@Entity(
    tableName = "group_members",
    primaryKeys = ["groupId", "memberPin"],
    indices = [Index("groupId")]
)
data class GroupMemberEntity(
    val id: Int = 0,
    val groupId: String,
    val memberPin: String,
    val memberUserId: String = "",
    val displayName: String = "",
    val profilePicUrl: String = "",
    val role: String = "member",
    val status: String = "waiting",
    val joinedAt: Long = System.currentTimeMillis()
)
