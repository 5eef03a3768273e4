/*
 * Wraps a list of communities, which defaults to an empty list.
 */
package com.zenrovex.letstalkh.data.network

data class CommunitiesBody(val communities: List<CommunityDto> = emptyList())
