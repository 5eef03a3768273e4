package com.zenrovex.letstalkh.data

/**
 * Details of a group invitation.
 */
data class GroupInvitePayload(
    val groupId: String = "",
    val groupName: String = "Group",
    val groupDescription: String = "",
    val groupProfilePicUrl: String? = null,
)
