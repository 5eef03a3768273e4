/*
 * On the preview view's first layout change, this reads the display rotation and applies it to
 * both use cases. It then puts them in one group with the view's viewport and binds that group to
 * the back camera through the camera provider. The bound camera is stored in the shared ref and
 * passed to onCamera. Any failure is sent to the current error callback as a message that points
 * to the gallery fallback.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.view.Surface
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// Binds the preview and analysis use cases once the preview view has been laid out.
internal class CameraPreviewLayoutListener(
    private val stopped: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val previewView: PreviewView,
    private val preview: Preview,
    private val analysis: ImageAnalysis,
    private val boundCamera: Ref.ObjectRef<Camera?>,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val owner: LifecycleOwner,
    private val onCamera: (Camera?) -> Unit,
    private val currentError: State<(String) -> Unit>,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // The listener removes itself first, so binding is tried only once, even if a later step
        // throws.
        view.removeOnLayoutChangeListener(this)
        // If the shared stop flag is already set, nothing is bound and onCamera is not called.
        if (stopped.get()) return
        runCatching {
            // A view with no display yields null here, so rotation falls back to ROTATION_0.
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
            preview.targetRotation = rotation
            analysis.targetRotation = rotation

            val group = UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(analysis)
            // When the view gives no viewport, the group is built without one.
            previewView.viewPort?.let { viewPort ->
                group.setViewPort(viewPort)
            }

            // get() blocks until the provider future completes. If the future failed, get() throws
            // and the failure branch below runs.
            boundCamera.element = providerFuture.get().bindToLifecycle(
                owner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                group.build(),
            )
            // This is reached only after bindToLifecycle returns.
            onCamera(boundCamera.element)
        }.onFailure {
            // Exceptions from get(), bindToLifecycle or the rotation setters all end here.
            // boundCamera keeps its previous value in that case.
            currentError.value("Camera is unavailable. You can still scan a QR image from Gallery.")
        }
    }
}
