package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart

/**
 * Observes whether the current user may send messages to the group. A joined
 * member matching one of [ownIds] (by user id or PIN) is allowed when they are
 * an admin or when the group settings have `allowSendMessages` enabled.
 *
 * LOADING is emitted first and whenever the settings row is not yet known.
 */
fun observeGroupSendPermission(
    members: Flow<List<GroupMemberEntity>>,
    settings: Flow<GroupSettingsEntity?>,
    ownIds: Set<String>
): Flow<GroupSendPermission> {
    // Blank ids are dropped so that a member with a blank user id or PIN never matches.
    val identities = ownIds.filter { it.isNotBlank() }.toSet()
    // combine waits for both flows to emit, and until then the LOADING from onStart stands.
    return combine(members, settings) { memberList, setting ->
        when {
            setting == null -> GroupSendPermission.LOADING
            // Admins may send even with allowSendMessages off. Members who have not joined never
            // may.
            memberList.any { member ->
                (member.memberUserId in identities || member.memberPin in identities) &&
                    member.status == "joined" &&
                    (member.role == "admin" || setting.allowSendMessages)
            } ->
                GroupSendPermission.ALLOWED
            else -> GroupSendPermission.RESTRICTED
        }
    }
        .onStart { emit(GroupSendPermission.LOADING) }
        .distinctUntilChanged()
}
