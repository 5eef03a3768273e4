/*
 * Suspends while the pager animates to page; call it from a coroutine.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun homeScreenScrollToPage(
    pagerState: PagerState,
    page: Int,
) {
    pagerState.animateScrollToPage(page)
}
