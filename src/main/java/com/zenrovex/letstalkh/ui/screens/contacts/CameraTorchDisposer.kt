/*
 * This cleanup runs when the effect is disposed. It removes the lifecycle observer from the owner,
 * then turns off the torch on whatever camera the state holds at that moment. If no camera is
 * held, the torch step is skipped.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.camera.core.Camera
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class CameraTorchDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val cameraState: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        cameraState.value?.cameraControl?.enableTorch(false)
    }
}
