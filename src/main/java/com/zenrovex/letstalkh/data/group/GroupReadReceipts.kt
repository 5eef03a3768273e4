/*
 * Counts the joined group members who appear in a reader list, leaving out the caller's own
 * identities.
 */
package com.zenrovex.letstalkh.data.group

object GroupReadReceipts {
    /**
     * A member matches by pin or by a non-blank user id, and each distinct user id (or pin when
     * blank) counts once.
     */
    fun count(
        readers: List<String>,
        members: List<GroupMemberEntity>,
        own: Set<String>,
    ): Int = members
        .filter { it.status == "joined" && it.memberPin !in own && it.memberUserId !in own }
        .filter { it.memberPin in readers || (it.memberUserId.isNotBlank() && it.memberUserId in readers) }
        .map { it.memberUserId.ifBlank { it.memberPin } }
        .distinct()
        .size
}
