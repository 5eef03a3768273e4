package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.runtime.MutableState

/** Lambda: set the chosen filter on the current item and close the filter sheet. */
private class StatusMediaFilterSelectAction(
    private val filter: MediaFilter,
    private val currentFilter: StatusMediaEdit,
    private val showFilterSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Applying the filter and closing the sheet in the same call means a single tap both picks
        // and dismisses.
        currentFilter.filter = filter
        showFilterSheet.value = false
    }
}
