package com.zenrovex.letstalkh.ui.screens.group

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Result returned from a resume effect; runs on pause or disposal.
 */
private class PauseOrDisposeEffectResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to clean up when the screen pauses or leaves composition.
    override fun runPauseOrOnDisposeEffect() {
    }
}
