/*
 * A user's public profile with a hex-encoded public key; the nullable fields are optional, and the
 * others are declared non-null.
 */
package com.zenrovex.letstalkh.data.network

data class PublicProfileResponse(
    val pin: String,
    val user_id: String,
    val profile_pic_privacy: String,
    val is_elite: Boolean,
    val profile_pic_url: String? = null,
    val display_name: String? = null,
    val initials: String? = null,
    val public_key_hex: String,
    val biodata: String? = null,
    val brainchild: String? = null,
    val date_of_birth: String? = null
)
