/*
 * Callback that asks for confirmation before removing a member, instead of removing them right
 * away.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.runtime.MutableState

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

internal class RemoveMemberConfirmation(
    private val viewModel: GroupInfoViewModel,
    private val member: GroupMemberEntity,
    private val confirmation: MutableState<Pair<String, () -> Unit>>,
) : Function0<Unit> {
    override fun invoke() {
        // Removal is deferred: removeMember runs only when the paired RemoveMemberAction is
        // invoked.
        confirmation.value =
            "Remove this member from the group?" to RemoveMemberAction(viewModel, member)
    }
}
