/*
 * Stand-in for WebRTC's MediaSource (stream-webrtc-android), the base of AudioSource and VideoSource.
 * Only the members the app calls are here (dispose()).
 */
package org.webrtc;

public class MediaSource {
    private volatile boolean disposed;

    MediaSource() {
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
