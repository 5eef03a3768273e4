/*
 * Disposal handle that detaches a lifecycle observer from its owner's lifecycle, so the observer
 * stops receiving events once the Compose effect is disposed.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HiddenRecoveryContentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
