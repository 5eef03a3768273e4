/*
 * Server count of a user's stored one-time prekeys and whether a signed prekey exists.
 */
package com.zenrovex.letstalkh.data.network

data class PreKeyCountResponse(
    val user_id: String,
    val count: Int,
    val has_signed_prekey: Boolean = false
)
