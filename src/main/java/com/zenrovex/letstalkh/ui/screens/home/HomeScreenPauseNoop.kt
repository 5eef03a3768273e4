/*
 * Pause-or-dispose result for a resume effect that started nothing needing cleanup, so pausing or
 * disposing does nothing.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class HomeScreenPauseNoop(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
