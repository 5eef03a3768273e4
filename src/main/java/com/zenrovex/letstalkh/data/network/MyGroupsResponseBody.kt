/*
 * Group list reply shared by the my-groups and eligible-community-groups calls.
 */
package com.zenrovex.letstalkh.data.network

data class MyGroupsResponseBody(
    val groups: List<GroupDto>? = null,
    val count: Int = 0
)
