/*
 * Bundles one community with its list of members and its list of groups.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityDetailsBody(
    val community: CommunityDto,
    val members: List<CommunityMemberDto>,
    val groups: List<CommunityGroupDto>,
)
