/*
 * Animates the chat list one item past the first visible one.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.paging.compose.LazyPagingItems
import com.zenrovex.letstalkh.data.MessageEntity

private suspend fun scrollToNextItem(
    listState: LazyListState,
    chatHistory: LazyPagingItems<MessageEntity>
) {
    // The target is capped at itemCount - 1, or at 0 when the list is empty. For example, first
    // visible 4 of 5 items stays at 4.
    listState.animateScrollToItem(
        (listState.firstVisibleItemIndex + 1).coerceAtMost((chatHistory.itemCount - 1).coerceAtLeast(0))
    )
}
