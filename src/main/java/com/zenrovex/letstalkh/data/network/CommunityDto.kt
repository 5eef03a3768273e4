/*
 * Identifies a community by id and name, with a description that defaults to an empty string.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityDto(
    val id: String,
    val name: String,
    val description: String = "",
)
