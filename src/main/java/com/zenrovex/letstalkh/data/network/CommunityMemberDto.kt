/*
 * Ties a community member's user id and pin to their role and status, which are held as plain
 * strings.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityMemberDto(
    val user_id: String,
    val pin: String,
    val role: String,
    val status: String,
)
