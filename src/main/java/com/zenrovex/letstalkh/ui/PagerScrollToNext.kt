package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.pager.PagerState

/**
 * 다음 페이지로 부드럽게 스크롤합니다.
 *
 * @param pagerState 페이지 상태
 * @param page 현재 페이지 인덱스
 */
internal class PagerScrollToNext(
    private val pagerState: PagerState,
    private val page: Int,
) {
    suspend operator fun invoke() {
        // Targets the page after the constructor's page, not the pager's current one.
        pagerState.animateScrollToPage(page + 1)
    }
}
