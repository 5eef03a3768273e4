/*
 * Reply to an action on a request; peer id and key hex may be null.
 */
package com.zenrovex.letstalkh.data.network

data class RespondToRequestResponse(
    val message: String,
    val request_id: Int,
    val status: String,
    val peer_user_id: String? = null,
    val peer_public_key_hex: String? = null
)
