package com.zenrovex.letstalkh.data.group

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per member entry. An id of 0 lets SQLite assign the next one, so REPLACE never matches an
 * existing member: replaceMembers clears the group's rows first.
 */
@Entity(tableName = "group_members")
data class GroupMemberEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: String,
    val memberPin: String,
    val memberUserId: String = "",
    val displayName: String = "",
    val profilePicUrl: String = "",
    val role: String = "member",
    val status: String = "waiting",
    val joinedAt: Long = System.currentTimeMillis()
)
