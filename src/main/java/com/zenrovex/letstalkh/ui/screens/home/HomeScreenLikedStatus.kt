/*
 * Answers whether a status is liked by passing its id to StatusViewModel.hasLiked.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel

internal class HomeScreenLikedStatus(
    private val viewModel: StatusViewModel,
) : (String) -> Boolean {
    override fun invoke(statusId: String): Boolean = viewModel.hasLiked(statusId)
}
