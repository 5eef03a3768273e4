/*
 * Bundles one group with its member list and its settings in a single response.
 */
package com.zenrovex.letstalkh.data.network

data class GroupInfoResponseBody(val group: GroupDto, val members: List<GroupMemberDto>, val settings: GroupSettingsDto)
