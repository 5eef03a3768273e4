/*
 * Wraps StatusViewModel.viewers as a function value that returns a flow of viewer lists for a
 * status id.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.status.StatusViewer
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel

import kotlinx.coroutines.flow.Flow

internal class HomeScreenStatusViewers(
    private val viewModel: StatusViewModel,
) : (String) -> Flow<List<StatusViewer>> {
    override fun invoke(statusId: String): Flow<List<StatusViewer>> = viewModel.viewers(statusId)
}
