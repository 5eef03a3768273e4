/*
 * Presence record where every field is nullable and defaults to null when it is not given.
 */
package com.zenrovex.letstalkh.data.repository

data class IncomingPresenceMessage(
    val type: String? = null,
    val userId: String? = null,
    val pin: String? = null,
    val online: Boolean? = null,
    val mediaVersion: Int? = null,
    val lastSeen: Long? = null
)
