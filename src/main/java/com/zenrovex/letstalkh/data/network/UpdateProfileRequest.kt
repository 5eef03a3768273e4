/*
 * Profile update request: only user_id is required, and the three profile fields default to null.
 */
package com.zenrovex.letstalkh.data.network

data class UpdateProfileRequest(
    val user_id: String,
    val display_name: String? = null,
    val profile_pic_url: String? = null,
    val profile_pic_privacy: String? = null
)
