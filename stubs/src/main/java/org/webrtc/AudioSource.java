/*
 * Stand-in for WebRTC's AudioSource (stream-webrtc-android): a source that produces no audio.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
