/*
 * Stand-in for WebRTC's SurfaceTextureHelper (stream-webrtc-android): the real one runs an EGL thread that
 * turns texture updates into frames. Here it holds a SurfaceTexture and a listener, and no frame is ever
 * produced. Only the members the app calls are here.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private SurfaceTexture surfaceTexture;
    private VideoSink listener;
    private boolean disposed;

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public synchronized void startListening(VideoSink listener) {
        if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        this.listener = listener;
    }

    public synchronized void stopListening() {
        listener = null;
    }

    public synchronized void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0) throw new IllegalArgumentException("Texture width must be positive, but was " + textureWidth);
        if (textureHeight <= 0) throw new IllegalArgumentException("Texture height must be positive, but was " + textureHeight);
        getSurfaceTexture().setDefaultBufferSize(textureWidth, textureHeight);
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
        return surfaceTexture;
    }

    public synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        listener = null;
        if (surfaceTexture != null) surfaceTexture.release();
    }
}
