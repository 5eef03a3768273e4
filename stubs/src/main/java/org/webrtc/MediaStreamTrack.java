/*
 * Stand-in for WebRTC's MediaStreamTrack (stream-webrtc-android), whose state lives in the native library.
 * A track here is an id, a kind and an enabled flag; no media passes through it. Only the members the app
 * calls are here.
 */
package org.webrtc;

import java.util.UUID;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
        this.kind = kind;
    }

    public String id() {
        checkTrackNotDisposed();
        return id;
    }

    public String kind() {
        checkTrackNotDisposed();
        return kind;
    }

    public boolean enabled() {
        checkTrackNotDisposed();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrackNotDisposed();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkTrackNotDisposed();
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    MediaType mediaType() {
        return VIDEO_TRACK_KIND.equals(kind) ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
    }

    // As the real track does, a disposed track refuses every call.
    private void checkTrackNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
