package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

/** Shuts down the camera executor when the effect leaves the composition. */
class CameraExecutorDisposable(private val cameraExecutor: ExecutorService) : DisposableEffectResult {
    /**
     * shutdown lets queued tasks finish but accepts no new ones.
     */
    override fun dispose() { cameraExecutor.shutdown() }
}
