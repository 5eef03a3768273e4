/*
 * When the resume-pause effect pauses or is disposed, this result cancels the requests job, so
 * that job's work stops.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

internal class HomeScreenPauseCancel(
    private val scope: LifecycleResumePauseEffectScope,
    private val requests: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        requests.cancel()
    }
}
