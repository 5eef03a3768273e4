/*
 * Stand-in for WebRTC's RtpSender (stream-webrtc-android): holds the track it sends and its encoding
 * parameters; nothing is encoded or sent. Only the members the app calls are here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final MediaStreamTrack.MediaType mediaType;
    private volatile MediaStreamTrack track;
    private List<String> streams = new ArrayList<>();
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Like the real sender, a track of the other kind is refused. */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && track.mediaType() != mediaType) return false;
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        // The real sender refuses parameters that were not read from it (the transaction id must match).
        if (parameters == null || this.parameters == null
                || !this.parameters.transactionId.equals(parameters.transactionId)) return false;
        this.parameters = parameters;
        return true;
    }

    public synchronized RtpParameters getParameters() {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        if (parameters == null) {
            encodings.add(new RtpParameters.Encoding(null, true, null));
        } else {
            encodings.addAll(parameters.encodings);
        }
        parameters = new RtpParameters(UUID.randomUUID().toString(),
                parameters == null ? RtpParameters.DegradationPreference.BALANCED : parameters.degradationPreference,
                new RtpParameters.Rtcp("", false), Collections.emptyList(), encodings, Collections.emptyList());
        return parameters;
    }

    void setStreams(List<String> streamIds) {
        streams = new ArrayList<>(streamIds);
    }

    List<String> streams() {
        return streams;
    }
}
