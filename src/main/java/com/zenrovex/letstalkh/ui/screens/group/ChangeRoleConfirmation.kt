/*
 * Callback that asks for confirmation before changing a member's admin role, instead of changing
 * it right away.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.runtime.MutableState

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

internal class ChangeRoleConfirmation(
    private val viewModel: GroupInfoViewModel,
    private val member: GroupMemberEntity,
    private val confirmation: MutableState<Pair<String, () -> Unit>>,
) : Function0<Unit> {
    override fun invoke() {
        // The role change is deferred: setRole runs only when the paired ChangeRoleAction is
        // invoked.
        confirmation.value =
            "Change the admin role for this member?" to ChangeRoleAction(viewModel, member)
    }
}
