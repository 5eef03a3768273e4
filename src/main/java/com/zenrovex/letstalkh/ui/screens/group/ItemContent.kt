/*
 * Renders one row of a lazy member list: it casts the item at the given index, works out whether
 * it is the current user and what an admin may do, and gives GroupMemberItem callbacks that only
 * post confirmation prompts.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

class ItemContent(
    private val items: List<Any?>,
    private val viewModel: GroupInfoViewModel,
    private val isAdmin: State<Boolean>,
    private val busy: State<Boolean>,
    private val confirmation: MutableState<Pair<String, () -> Unit>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a GroupMemberEntity; any other type throws a
        // ClassCastException here.
        val member: GroupMemberEntity = items[index] as GroupMemberEntity
        val isMe: Boolean = viewModel.isMe(member)
        // Admins lose management controls while busy, e.g. isAdmin true and busy true gives false.
        val canManage: Boolean = isAdmin.value && !(busy.value)
        GroupMemberItem(
            member = member,
            isMe = isMe,
            canManage = canManage,
            // Only members who have joined can have their admin role changed
            onChangeRole = if (isAdmin.value && member.status == "joined") remember(viewModel, member) {
                ChangeRoleConfirmation(
                    viewModel,
                    member,
                    confirmation
                )
            } else null,
            // Admins can remove anyone except themselves
            onRemove = if (isAdmin.value && !isMe) remember(viewModel, member) {
                RemoveMemberConfirmation(
                    viewModel,
                    member,
                    confirmation
                )
            } else null,
        )
    }
}
