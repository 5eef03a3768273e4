package com.zenrovex.letstalkh.ui.screens.group

/**
 * Callback with no arguments that calls viewModel.refresh each time it runs.
 */
internal class RefreshReference(
    private val viewModel: GroupInfoViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
