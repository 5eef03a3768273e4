/*
 * Room row for the groups table, keyed by groupId. createdAt drives getAllGroupsFlow's
 * newest-first order.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey
    val groupId: String,
    val name: String = "",
    val description: String = "",
    val profilePicUrl: String = "",
    val creatorPin: String = "",
    val creatorUserId: String = "",
    val memberCount: Int = 1,
    val createdAt: Long = System.currentTimeMillis()
)
