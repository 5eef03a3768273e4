/*
 * Zero-argument callbacks that forward to refresh on either a group info or a group settings view
 * model.
 */
package com.zenrovex.letstalkh.ui.screens.group

internal class RefreshReference(
    private val viewModel: GroupInfoViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}

internal class GroupSettingsRefreshReference(private val receiver: GroupSettingsViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
