/*
 * Lifecycle resume-pause effect result whose pause-or-dispose callback does nothing, so pausing or
 * disposing the effect has no side effect.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
