package com.zenrovex.letstalkh.ui.screens.status

import com.zenrovex.letstalkh.data.status.StatusEntity

/**
 * Statuses of a single contact.
 */
data class UserStatusGroup(
    val userId: String,
    val userName: String,
    val userAvatarUri: String?,
    val latestTimestamp: Long,
    val allSeen: Boolean,
    val statuses: List<StatusEntity>,
)
