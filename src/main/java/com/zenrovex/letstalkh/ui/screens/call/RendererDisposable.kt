package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

/**
 * Detaches the renderers, then releases both SurfaceViewRenderers,
 * ignoring any exception thrown while releasing.
 */
class RendererDisposable(
    private val onDetachRenderers: () -> Unit,
    private val fullscreenRenderer: SurfaceViewRenderer,
    private val pipRenderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching comes before release. Each release has its own try, so a failure in the first
        // still releases the second.
        onDetachRenderers()
        try { fullscreenRenderer.release() } catch (_: Exception) {}
        try { pipRenderer.release() } catch (_: Exception) {}
    }
}
