/*
 * Result of looking up a user by PIN; when not supplied, profile_pic_privacy defaults to
 * "contacts_only" and is_elite defaults to false.
 */
package com.zenrovex.letstalkh.data.network

data class PinLookupResponse(
    val pin: String,
    val user_id: String,
    val public_key_hex: String,
    val display_name: String? = null,
    val profile_pic_privacy: String = "contacts_only",
    val is_elite: Boolean = false,
    val profile_pic_url: String? = null,
    val initials: String? = null
)
