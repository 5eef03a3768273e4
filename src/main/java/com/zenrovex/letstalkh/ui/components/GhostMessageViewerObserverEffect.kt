/*
 * Removes a lifecycle observer from its owner on disposal, so it gets no lifecycle events
 * afterwards.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GhostMessageViewerObserverEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
