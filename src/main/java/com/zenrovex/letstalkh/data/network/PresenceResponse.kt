/*
 * Presence snapshot for one user, with default values for optional fields.
 */
package com.zenrovex.letstalkh.data.network

data class PresenceResponse(
    val userId: String,
    val pin: String? = null,
    val online: Boolean = false,
    val lastSeen: Long = 0L,
    val mediaVersion: Int = 1,
)
