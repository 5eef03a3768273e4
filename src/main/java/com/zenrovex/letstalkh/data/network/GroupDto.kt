/*
 * Describes one group using the server's snake_case field names.
 */
package com.zenrovex.letstalkh.data.network

/**
 * Only id and name have no default, so Kotlin code can build a GroupDto from those two alone.
 */
data class GroupDto(
    val id: String,
    val name: String,
    val description: String = "",
    val profile_pic_url: String = "",
    val creator_pin: String = "",
    val creator_user_id: String = "",
    val member_count: Int = 1,
    val created_at: String = ""
)
