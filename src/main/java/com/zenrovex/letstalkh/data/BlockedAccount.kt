/*
 * Carries one blocked contact's pin, user id, and optional display name and picture.
 */
package com.zenrovex.letstalkh.data

data class BlockedAccount(
    val pin: String,
    val user_id: String,
    val display_name: String = "",
    val profile_pic_url: String? = null,
)
