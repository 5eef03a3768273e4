/*
 * Lifecycle pause-or-dispose result with an empty cleanup, so pausing or leaving composition
 * triggers no action here.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {


    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause or dispose
    }
}
