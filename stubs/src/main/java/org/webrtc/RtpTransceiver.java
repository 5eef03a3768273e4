/*
 * Stand-in for WebRTC's RtpTransceiver (stream-webrtc-android): one m-section of the stand-in
 * PeerConnection, with its mid, sender, receiver and the direction asked for and the one last negotiated.
 * Only the members the app calls are here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub keeps its state in plain fields, not in a native transceiver. The mid and the
 * negotiated direction change only through the package-private setters, and setDirection changes
 * nothing but the field.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
        STOPPED;

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            if (send && receive) return SEND_RECV;
            if (send) return SEND_ONLY;
            if (receive) return RECV_ONLY;
            return INACTIVE;
        }
    }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
        }

        RtpTransceiverDirection direction() {
            return direction;
        }

        List<String> streamIds() {
            return streamIds;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private volatile String mid;
    private volatile RtpTransceiverDirection direction;
    private volatile RtpTransceiverDirection currentDirection;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, MediaStreamTrack remoteTrack) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = new RtpSender(mediaType);
        this.receiver = new RtpReceiver(remoteTrack);
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /** Null until an offer and its answer have both been applied. */
    public RtpTransceiverDirection getCurrentDirection() {
        return currentDirection;
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        if (direction == RtpTransceiverDirection.STOPPED) return false;
        this.direction = direction;
        return true;
    }

    void setMid(String mid) {
        this.mid = mid;
    }

    void setCurrentDirection(RtpTransceiverDirection currentDirection) {
        this.currentDirection = currentDirection;
    }
}
