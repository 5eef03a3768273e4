/*
 * Fetches the reaction for a status id from StatusViewModel.reaction; the result may be null.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel

internal class HomeScreenStatusReaction(
    private val viewModel: StatusViewModel,
) : (String) -> String? {
    override fun invoke(statusId: String): String? = viewModel.reaction(statusId)
}
