/*
 * Carries one group membership record, and only group_id and member_pin lack defaults, so every
 * construction must supply both.
 */
package com.zenrovex.letstalkh.data.network

data class GroupMemberDto(
    val id: Int = 0,
    val group_id: String,
    val member_pin: String,
    val member_user_id: String = "",
    val display_name: String = "",
    val profile_pic_url: String = "",
    val role: String = "member",
    val status: String = "waiting",
    val joined_at: String = ""
)
