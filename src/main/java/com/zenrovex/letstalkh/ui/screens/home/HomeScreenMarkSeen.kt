/*
 * Passes a status id to StatusViewModel.markSeen and returns nothing to the caller.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel

internal class HomeScreenMarkSeen(
    private val viewModel: StatusViewModel,
) : (String) -> Unit {
    override fun invoke(statusId: String) {
        viewModel.markSeen(statusId)
    }
}
