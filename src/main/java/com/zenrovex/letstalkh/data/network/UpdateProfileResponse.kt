/*
 * Profile update reply: status and user_id are non-null, while pin and the profile fields are
 * nullable.
 */
package com.zenrovex.letstalkh.data.network

data class UpdateProfileResponse(
    val status: String,
    val user_id: String,
    val pin: String? = null,
    val display_name: String? = null,
    val profile_pic_url: String? = null,
    val profile_pic_privacy: String? = null
)
