/*
 * Wraps a status-group callback as a no-argument action that always passes this group's statuses
 * with false.
 */
package com.zenrovex.letstalkh.ui.screens.status

import com.zenrovex.letstalkh.data.status.StatusEntity

internal class ViewStatusGroupAction(
    private val onViewStatusGroup: (List<StatusEntity>, Boolean) -> Unit,
    private val group: UserStatusGroup
) : () -> Unit {
    override fun invoke() {
        onViewStatusGroup(group.statuses, false)
    }
}
