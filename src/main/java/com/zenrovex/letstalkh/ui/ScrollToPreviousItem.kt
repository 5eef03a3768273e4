/*
 * Animates the chat list back one item, stopping at index 0.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToPreviousItem(listState: LazyListState) {
    listState.animateScrollToItem((listState.firstVisibleItemIndex - 1).coerceAtLeast(0))
}
