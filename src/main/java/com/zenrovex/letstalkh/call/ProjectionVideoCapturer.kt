/*
 * Streams the device screen into WebRTC as video frames. initialize must run first to store the
 * context, texture helper and observer. startCapture, on the main thread, turns the consent intent
 * into a MediaProjection and mirrors the screen onto a VirtualDisplay that draws into the helper's
 * texture. Each frame then passes through a ScreenFramePacer before it reaches the observer.
 * Projection callbacks resize or end the capture, and stopCapture tears everything down once.
 */
package com.zenrovex.letstalkh.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import kotlin.math.min
import kotlin.math.sqrt
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

class ProjectionVideoCapturer(
    private val permissionData: Intent,
    private val onStopped: () -> Unit,
    private val onFailure: (Exception) -> Unit,
) : VideoCapturer {
    private lateinit var context: Context
    private lateinit var helper: SurfaceTextureHelper
    private lateinit var observer: CapturerObserver
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    /**
     * One consent intent allows one capture, so a second startCapture throws even after a stop.
     */
    private var consumed = false
    private val main = Handler(Looper.getMainLooper())
    private var captureFrameRate = 15
    /**
     * Replaced on the main thread but read by the frame listener on the helper's thread.
     */
    @Volatile
    private var framePacer = ScreenFramePacer(15)

    internal val activeProjection: MediaProjection?
        get() = projection

    override fun initialize(textureHelper: SurfaceTextureHelper, appContext: Context, capturerObserver: CapturerObserver) {
        context = appContext; helper = textureHelper; observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Projection and display callbacks are posted to the main handler, so all state changes
        // stay on one thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        check(!consumed) { "Screen sharing requires fresh consent for each session" }
        consumed = true
        captureFrameRate = framerate
        framePacer = ScreenFramePacer(framerate)
        val current = checkNotNull(
            context.getSystemService(MediaProjectionManager::class.java)
                ?.getMediaProjection(Activity.RESULT_OK, permissionData)
        )
        projection = current
        current.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // stopCapture nulls projection before calling stop, so this guard skips onStopped
                // for stops this class starts and for stale projections.
                if (projection != current) return
                stopCapture()
                onStopped()
            }

            override fun onCapturedContentResize(contentWidth: Int, contentHeight: Int) {
                if (projection != current || contentWidth <= 0 || contentHeight <= 0) return
                try {
                    // Resizes to the new content size at the current frame rate; any failure ends
                    // capture and is reported.
                    changeCaptureFormat(contentWidth, contentHeight, captureFrameRate)
                } catch (e: Exception) {
                    stopCapture(); onFailure(e)
                }
            }
        }, main)
        val scaledSize = captureSize(width, height); this.width = scaledSize.first; this.height = scaledSize.second
        // The texture is sized before its Surface is made, so the display's buffers match the
        // scaled size.
        helper.setTextureSize(this.width, this.height)
        surface = Surface(helper.surfaceTexture)
        display = checkNotNull(
            current.createVirtualDisplay(
                "LetsTalkh screen sharing",
                this.width, this.height, context.resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, main
            )
        )
        // Frames the pacer rejects are dropped and never reach the observer.
        helper.startListening { frame ->
            if (framePacer.accept(frame.timestampNs)) observer.onFrameCaptured(frame)
        }
        observer.onCapturerStarted(true)
    }

    /**
     * The pacer is reset even when the size is unchanged; before capture starts there is no
     * display, so only the stored size changes.
     */
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        captureFrameRate = framerate
        framePacer = ScreenFramePacer(framerate)
        val scaledSize = captureSize(width, height)
        if (this.width == scaledSize.first && this.height == scaledSize.second) return
        this.width = scaledSize.first; this.height = scaledSize.second
        val current = display ?: return
        helper.setTextureSize(this.width, this.height)
        current.resize(this.width, this.height, context.resources.displayMetrics.densityDpi)
        // The new surface is attached before the old one is released, so the display never draws
        // into a released surface.
        val old = surface; surface = Surface(helper.surfaceTexture); current.setSurface(surface); old?.release()
    }

    override fun stopCapture() {
        // Clearing projection first makes repeated calls and dispose no-ops.
        val current = projection ?: return; projection = null
        helper.stopListening(); display?.release(); display = null; surface?.release(); surface = null
        current.stop(); observer.onCapturerStopped()
    }

    override fun dispose() = stopCapture()
    override fun isScreencast() = true

    companion object {
        // Scales down to at most 1920 px on the long edge and 921600 px in area, keeping even dimensions.
        fun captureSize(width: Int, height: Int): Pair<Int, Int> {
            require(width > 0 && height > 0)
            // For 2400x1080, the scale is min(1, 0.8, sqrt(921600/2592000)≈0.596), giving
            // 1430x642.
            val scale = min(1.0, min(1920.0 / maxOf(width, height),
                sqrt(921600.0 / (width.toDouble() * height))))
            // Halving and doubling rounds each side down to even, and the floor of 2 keeps tiny
            // inputs such as 1x1 from becoming 0.
            return ((width * scale).toInt() / 2 * 2).coerceAtLeast(2) to ((height * scale).toInt() / 2 * 2).coerceAtLeast(2)
        }
    }
}
