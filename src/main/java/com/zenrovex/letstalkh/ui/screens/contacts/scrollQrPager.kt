/*
 * Animates the pager to page 1 when scanning and to page 0 otherwise.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollQrPager(pager: PagerState, scan: Boolean) {
    pager.animateScrollToPage(if (scan) 1 else 0)
}
