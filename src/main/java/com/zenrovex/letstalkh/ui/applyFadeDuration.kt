package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState

/** Saves the fade duration, then updates the slider value in hours. */
internal suspend fun applyFadeDuration(
    viewModel: ChatViewModel,
    fadeHrs: MutableState<Float>,
    duration: Long?,
) {
    viewModel.setFadeDuration(duration)
    // Milliseconds become hours and null becomes 0, so 7_200_000 becomes 2.0.
    fadeHrs.value = (duration ?: 0L) / 3_600_000f
}
