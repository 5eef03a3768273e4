package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Forwards scroll-in-progress changes to the latest scrolling callback. */
private class TimeWheelScrollCollector(
    private val currentScrolling: State<(Boolean) -> Unit>,
) : FlowCollector<Boolean> {
    /**
     * Read per emit, so a replaced callback applies without restarting collection.
     */
    override suspend fun emit(value: Boolean) = currentScrolling.value(value)
}
