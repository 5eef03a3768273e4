/*
 * Supplies the pause-or-dispose result of a lifecycle resume/pause effect; its callback casts the
 * effect scope to LifecycleOwner and does nothing further.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class SecurityLockPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
