/*
 * Serves as the pause-or-dispose result of a lifecycle resume-pause effect and keeps the scope it
 * was built with.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class CommunityDetailPauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
