/*
 * Carries one community group's name, its member count, and whether the caller has joined it.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityGroupDto(
    val id: String,
    val name: String,
    val member_count: Int,
    val joined: Boolean,
)
