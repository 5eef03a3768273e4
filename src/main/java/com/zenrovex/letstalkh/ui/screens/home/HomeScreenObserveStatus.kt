/*
 * Wraps StatusViewModel.observeStatus as a function value that returns a flow of that status for a
 * status id, possibly emitting null.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel

import kotlinx.coroutines.flow.Flow

internal class HomeScreenObserveStatus(
    private val viewModel: StatusViewModel,
) : (String) -> Flow<StatusEntity?> {
    override fun invoke(statusId: String): Flow<StatusEntity?> = viewModel.observeStatus(statusId)
}
