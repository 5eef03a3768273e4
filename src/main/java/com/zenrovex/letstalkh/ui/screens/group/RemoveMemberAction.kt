/*
 * Deferred callback that removes a member by passing only the member's memberPin to the view
 * model.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

internal class RemoveMemberAction(
    private val viewModel: GroupInfoViewModel,
    private val member: GroupMemberEntity,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.removeMember(member.memberPin)
    }
}
