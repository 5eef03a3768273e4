/*
 * Carries a community's name and description, plus member pins that default to an empty list.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityEditBody(
    val name: String,
    val description: String,
    val member_pins: List<String> = emptyList(),
)
