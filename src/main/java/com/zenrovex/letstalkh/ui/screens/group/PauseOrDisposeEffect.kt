package com.zenrovex.letstalkh.ui.screens.group

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Lifecycle calls this on pause, or when the effect leaves composition.
 */
class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing needs to be undone on pause or dispose
    }
}
