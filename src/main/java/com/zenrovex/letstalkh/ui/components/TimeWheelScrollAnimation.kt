package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/** Scrolls the wheel to the item, then reports its value. */
private suspend fun timeWheelScrollAnimation(
    state: LazyListState,
    index: Int,
    value: Int,
    currentSelect: State<(Int) -> Unit>,
) {
    state.animateScrollToItem(index)
    // Reported only after the animation completes; cancellation mid-scroll skips it.
    currentSelect.value(value)
}
