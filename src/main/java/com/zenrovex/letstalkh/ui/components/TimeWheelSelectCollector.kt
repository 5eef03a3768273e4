package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Maps each centered index to its wheel value and reports it. */
private class TimeWheelSelectCollector(
    private val repeated: List<Int>,
    private val currentSelect: State<(Int) -> Unit>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        value?.let {
            // Out-of-range indices clamp to the nearest end; an empty list makes coerceIn throw.
            currentSelect.value(repeated[it.coerceIn(repeated.indices)])
        }
    }
}
