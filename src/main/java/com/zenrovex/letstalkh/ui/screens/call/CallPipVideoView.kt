package com.zenrovex.letstalkh.ui.screens.call

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * PiP video renderer built on [TextureView]. Frames are drawn through an
 * [EglRenderer] into the view's surface texture, and [fitFrame] applies a
 * [Matrix] on every resize/frame size change so the frame fits the view
 * while keeping its aspect ratio.
 */
internal class CallPipVideoView(context: Context) :
    TextureView(context), TextureView.SurfaceTextureListener, VideoSink {

    private val renderer = EglRenderer("CallPiP")
    /**
     * Written on the thread delivering frames and read on the main thread in fitFrame, hence
     * volatile.
     */
    @Volatile private var frameWidth = 0
    @Volatile private var frameHeight = 0

    fun initialize(egl: EglBase.Context) {
        renderer.init(egl, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTextureListener = this
    }

    override fun onFrame(frame: VideoFrame) {
        val rotated = frame.rotatedWidth to frame.rotatedHeight
        // Only a change in rotated size posts a refit, so fitFrame runs once per size change
        // rather than once per frame.
        if (frameWidth != rotated.first || frameHeight != rotated.second) {
            frameWidth = rotated.first
            frameHeight = rotated.second
            // Dispatch to the main thread.
            post { fitFrame() }
        }
        renderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        renderer.createEglSurface(texture)
        fitFrame()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        fitFrame()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Detach the EGL surface from EglRenderer, then release the texture.
        renderer.releaseEglSurface {
            texture.release()
        }
        // Returning false leaves the texture to the callback, which releases it only after the EGL
        // surface is detached.
        return false // the texture is released in the callback above
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    /** Tear down the EGL render loop. */
    fun release() {
        renderer.release()
    }

    /**
     * Compute a transform matrix that scales the rotated frame to fit
     * this view's bounds while preserving its aspect ratio.
     */
    private fun fitFrame() {
        // Each field is read once so the whole computation uses a single value of each.
        val frameW = frameWidth
        val frameH = frameHeight
        val w = width
        val h = height
        // Skips until both layout and the first frame give sizes, avoiding division by zero.
        if (w <= 0 || h <= 0 || frameW <= 0 || frameH <= 0) return
        // View 300x400, frame 640x480: scale = min(0.469, 0.833) = 0.469, sx = 1.0, sy = 0.5625.
        // This undoes the stretch to view bounds and centres the frame.
        val scale = minOf(w.toFloat() / frameW, h.toFloat() / frameH)
        val sx = scale * frameW / w
        val sy = scale * frameH / h
        val m = Matrix()
        m.setScale(sx, sy, w / 2f, h / 2f)
        setTransform(m)
    }
}
