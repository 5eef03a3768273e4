/*
 * Suspends until the pager finishes its animated scroll to the page at the given index.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
