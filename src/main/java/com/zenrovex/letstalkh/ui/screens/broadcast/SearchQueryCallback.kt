/*
 * Forwards each query string it receives to the view model's setSearchQuery, unchanged.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

internal class SearchQueryCallback(
    private val viewModel: NewBroadcastViewModel
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.setSearchQuery(query)
    }
}
