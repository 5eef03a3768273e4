/*
 * This cleanup removes the zoom-state observer from the given camera. When the camera is null,
 * nothing is removed.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

private class ZoomObserverRemover(
    private val target: Camera?,
    private val observer: Observer<ZoomState>,
) : DisposableEffectResult {
    override fun dispose() {
        target?.cameraInfo?.zoomState?.removeObserver(observer)
    }
}
