/*
 * Stand-in for WebRTC's AudioTrack (stream-webrtc-android): volume and sinks are kept, no audio reaches
 * the sinks. Only the members the app calls are here.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioTrack extends MediaStreamTrack {
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /** The real one sets the playout gain; no audio is played here. */
    public void setVolume(double volume) {
    }

    public void addSink(AudioTrackSink sink) {
        if (sink == null) throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
        sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
