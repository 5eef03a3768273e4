/*
 * Animates a pager back to the page before the given one.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page - 1)
}
