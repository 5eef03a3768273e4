/*
 * Deferred callback that, when invoked, passes the whole stored member to the view model's
 * setRole.
 */
package com.zenrovex.letstalkh.ui.screens.group

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

internal class ChangeRoleAction(
    private val viewModel: GroupInfoViewModel,
    private val member: GroupMemberEntity,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setRole(member)
    }
}
