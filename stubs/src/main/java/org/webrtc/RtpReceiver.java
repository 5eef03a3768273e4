/*
 * Stand-in for WebRTC's RtpReceiver (stream-webrtc-android): holds the remote track; nothing is received.
 * Only the members the app calls are here (track()).
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
