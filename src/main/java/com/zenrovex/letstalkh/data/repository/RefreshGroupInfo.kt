/*
 * Asks the given GroupRepository to fetch info for one group ID.
 */
package com.zenrovex.letstalkh.data.repository

private suspend fun refreshGroupInfo(
    groups: GroupRepository,
    groupId: String
) {
    groups.fetchGroupInfo(groupId)
}
