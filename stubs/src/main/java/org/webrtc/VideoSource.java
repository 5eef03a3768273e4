/*
 * Stand-in for WebRTC's VideoSource (stream-webrtc-android): its capturer observer takes the capturer's
 * start, stop and frames and does nothing with them. Only the members the app calls are here
 * (getCapturerObserver(), dispose()).
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
