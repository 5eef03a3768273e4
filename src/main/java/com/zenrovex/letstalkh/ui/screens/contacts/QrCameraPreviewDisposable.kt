/*
 * Tears down a camera preview and QR analysis setup when its composable effect is disposed. First
 * the stop flag is raised, and the analyzer, touch listener and stream observer are detached. Then
 * both use cases are unbound, the camera handle is cleared through the callback, and the executor
 * is shut down.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Observer

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal fun DisposableEffectScope.qrCameraPreviewDisposable(
    stopped: AtomicBoolean,
    analysis: ImageAnalysis,
    previewView: PreviewView,
    streamObserver: Observer<PreviewView.StreamState>,
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    onCamera: (Camera?) -> Unit,
    executor: ExecutorService,
    preview: Preview,
): DisposableEffectResult = onDispose {
    stopped.set(true)
    analysis.clearAnalyzer()
    previewView.setOnTouchListener(null)
    previewView.previewStreamState.removeObserver(streamObserver)
    // Unbinding only after the provider future has finished keeps get() from blocking disposal.
    if (providerFuture.isDone) {
        // Failures while unbinding are ignored.
        runCatching {
            providerFuture.get().unbind(preview, analysis)
        }
    }
    onCamera(null)
    executor.shutdown()
}
