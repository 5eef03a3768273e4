/*
 * Describes one contact request passed between a sender pin and a receiver pin, along with the
 * other party's profile fields and public key hex.
 */
package com.zenrovex.letstalkh.data.network

data class ContactRequestDto(
    val id: Int,
    val sender_pin: String,
    val receiver_pin: String,
    val message: String,
    val status: String,
    val created_at: String,
    val updated_at: String,
    val peer_display_name: String?,
    val peer_profile_pic_url: String?,
    val peer_profile_pic_privacy: String?,
    val peer_first_name: String?,
    val peer_last_name: String?,
    val peer_user_id: String,
    val peer_public_key_hex: String,
    val peer_account_created_at: String? = null,
)
