/*
 * Stand-in for WebRTC's PeerConnection (stream-webrtc-android), whose native library cannot load on this
 * host. It negotiates as a real one does, with no media: Unified Plan offers and answers with one m-section
 * a transceiver (mid, direction, a=msid for a sent track, ICE ufrag and a SHA-256 DTLS fingerprint), the
 * signaling states and their errors, transceivers made by a remote offer and reused by addTrack, and
 * onAddTrack for every section the other side sends. After a local description it gathers one host
 * candidate, the port of its own loopback UDP socket; once both descriptions are set and a remote candidate
 * is known, it sends that port a check datagram naming both ICE ufrags and ICE goes CHECKING, then CONNECTED
 * when the other side (in this process or another) answers or checks it, and DISCONNECTED when the other
 * side's close() sends its goodbye. Callbacks come on one stand-in signaling thread, as the real ones come
 * on WebRTC's.
 * Only the members the app calls are here.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    /** The loopback UDP socket of the host candidate, which carries the ICE checks and the goodbye. */
    private final DatagramSocket socket;
    private final int port;
    /**
     * Random bytes in SHA-256 fingerprint form: no certificate lies behind them and no DTLS
     * handshake is run, so a remote fingerprint is only checked for presence, where real WebRTC
     * verifies the peer's certificate against it.
     */
    private final String fingerprint = randomFingerprint();
    private final String sessionId = Long.toString(Math.abs(RANDOM.nextLong()));
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Set<RtpTransceiver> announcedReceivers = new LinkedHashSet<>();
    private final Set<Integer> remotePorts = new LinkedHashSet<>();
    private RTCConfiguration configuration;
    private String localUfrag = randomToken(4);
    private String gatheredUfrag;
    private String remoteUfrag;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private Integer connectedTo;
    private int sdpVersion = 1;
    private int nextMid;
    private boolean closed;
    private boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        port = socket.getLocalPort();
        Thread receiver = new Thread(this::receive, "webrtc-stand-in-ice-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (this) {
            if (closed) {
                fail(sdpObserver, true, "CreateOffer called when PeerConnection is closed.");
                return;
            }
            // Only IceRestart is read from the constraints; others the real offer honors, such as
            // OfferToReceiveAudio and OfferToReceiveVideo, change nothing here.
            if (constraintIsTrue(constraints, "IceRestart")) localUfrag = randomToken(4);
            StringBuilder sdp = sessionHeader();
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getMid() == null) transceiver.setMid(Integer.toString(nextMid++));
                appendSection(sdp, transceiver, transceiver.getDirection(), "actpass");
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
            post(() -> sdpObserver.onCreateSuccess(offer));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (this) {
            if (closed) {
                fail(sdpObserver, true, "CreateAnswer called when PeerConnection is closed.");
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                fail(sdpObserver, true, "PeerConnection cannot create an answer in a state other than "
                        + "have-remote-offer or have-local-pranswer.");
                return;
            }
            StringBuilder sdp = sessionHeader();
            for (Section remote : sections(remoteDescription.description)) {
                RtpTransceiver transceiver = byMid(remote.mid);
                RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.of(
                        transceiver.getDirection().sends() && remote.direction.receives(),
                        transceiver.getDirection().receives() && remote.direction.sends());
                appendSection(sdp, transceiver, direction, "active");
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
            post(() -> sdpObserver.onCreateSuccess(answer));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (this) {
            if (closed) {
                fail(sdpObserver, false, "SetLocalDescription called when PeerConnection is closed.");
                return;
            }
            String error = checkDescription(description, true);
            if (error != null) {
                fail(sdpObserver, false, error);
                return;
            }
            localDescription = description;
            localUfrag = attribute(description.description, "a=ice-ufrag:");
            if (description.type == SessionDescription.Type.OFFER) {
                changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            } else {
                applyNegotiation(sections(description.description), true);
                changeSignalingState(SignalingState.STABLE);
            }
            post(sdpObserver::onSetSuccess);
            if (!localUfrag.equals(gatheredUfrag)) gather();
            post(this::tryConnect);
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (this) {
            if (closed) {
                fail(sdpObserver, false, "SetRemoteDescription called when PeerConnection is closed.");
                return;
            }
            String error = checkDescription(description, false);
            if (error != null) {
                fail(sdpObserver, false, error);
                return;
            }
            List<Section> remote = sections(description.description);
            String ufrag = attribute(description.description, "a=ice-ufrag:");
            if (remoteUfrag != null && !remoteUfrag.equals(ufrag)) remotePorts.clear();
            remoteUfrag = ufrag;
            remoteDescription = description;
            if (description.type == SessionDescription.Type.OFFER) {
                for (Section section : remote) {
                    if (byMid(section.mid) != null) continue;
                    RtpTransceiver unused = null;
                    for (RtpTransceiver transceiver : transceivers) {
                        if (transceiver.getMid() == null && transceiver.getMediaType() == section.mediaType) {
                            unused = transceiver;
                            break;
                        }
                    }
                    if (unused == null) {
                        unused = newTransceiver(section.mediaType, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                    }
                    unused.setMid(section.mid);
                }
                changeSignalingState(SignalingState.HAVE_REMOTE_OFFER);
            } else {
                applyNegotiation(remote, false);
                changeSignalingState(SignalingState.STABLE);
            }
            // Track events come before the description's own success, as in WebRTC.
            for (Section section : remote) {
                RtpTransceiver transceiver = byMid(section.mid);
                if (section.direction.sends() && announcedReceivers.add(transceiver)) {
                    RtpReceiver receiver = transceiver.getReceiver();
                    post(() -> observer.onAddTrack(receiver, new MediaStream[0]));
                }
            }
            post(sdpObserver::onSetSuccess);
            post(this::tryConnect);
        }
    }

    /** Like WebRTC, a candidate is refused until the remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) return false;
            String[] fields = candidate.sdp.trim().split(" ");
            if (fields.length < 8 || !fields[0].startsWith("candidate:")) return false;
            try {
                remotePorts.add(Integer.parseInt(fields[5]));
            } catch (NumberFormatException e) {
                return false;
            }
            post(this::tryConnect);
            return true;
        }
    }

    public boolean setConfiguration(RTCConfiguration config) {
        synchronized (this) {
            if (closed) return false;
            // The configuration is stored but nothing reads it: ICE servers, transport type and
            // policies change no behavior here, while the real connection applies them and can
            // refuse a change.
            configuration = config;
            return true;
        }
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) senders.add(transceiver.getSender());
        return senders;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
            if (closed) throw new IllegalStateException("C++ addTrack failed.");
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getSender().track() == track) throw new IllegalStateException("C++ addTrack failed.");
            }
            RtpTransceiver reused = null;
            for (RtpTransceiver transceiver : transceivers) {
                RtpTransceiver.RtpTransceiverDirection direction = transceiver.getDirection();
                if (transceiver.getMediaType() == track.mediaType() && transceiver.getSender().track() == null
                        && !direction.sends() && transceiver.getCurrentDirection() == null) {
                    reused = transceiver;
                    break;
                }
            }
            if (reused == null) {
                reused = newTransceiver(track.mediaType(), RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            } else {
                reused.setDirection(reused.getDirection() == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                        ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        : RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            }
            reused.getSender().setTrack(track, false);
            reused.getSender().setStreams(streamIds);
            post(observer::onRenegotiationNeeded);
            return reused.getSender();
        }
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        synchronized (this) {
            if (closed) throw new IllegalStateException("C++ addTransceiver failed.");
            if (init == null) init = new RtpTransceiver.RtpTransceiverInit();
            RtpTransceiver transceiver = newTransceiver(mediaType, init.direction());
            transceiver.getSender().setStreams(init.streamIds());
            post(observer::onRenegotiationNeeded);
            return transceiver;
        }
    }

    /** No media flows, so the report lists each receiving section with nothing received. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        synchronized (this) {
            // Unlike a real report, which also lists transports, candidate pairs, codecs and more,
            // this one holds only inbound-rtp entries with zero bytes, and only while CONNECTED.
            if (iceConnectionState == IceConnectionState.CONNECTED) {
                for (RtpTransceiver transceiver : transceivers) {
                    if (transceiver.getCurrentDirection() == null || !transceiver.getCurrentDirection().receives()) continue;
                    Map<String, Object> members = new HashMap<>();
                    members.put("kind", transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio");
                    members.put("bytesReceived", java.math.BigInteger.ZERO);
                    String id = "IT" + transceiver.getMid();
                    stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
                }
            }
        }
        RTCStatsReport report = new RTCStatsReport(now, stats);
        post(() -> callback.onStatsDelivered(report));
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (connectedTo != null) send("bye", remoteUfrag, connectedTo);
            socket.close();
            connectedTo = null;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
        }
        // As in WebRTC, close() reports the closed states before it returns.
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        synchronized (this) {
            if (disposed) return;
            disposed = true;
            for (RtpTransceiver transceiver : transceivers) {
                MediaStreamTrack remote = transceiver.getReceiver().track();
                if (!remote.isDisposed()) remote.dispose();
            }
            transceivers.clear();
        }
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverDirection direction) {
        String remoteId = UUID.randomUUID().toString();
        MediaStreamTrack remote = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(remoteId) : new AudioTrack(remoteId);
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, direction, remote);
        transceivers.add(transceiver);
        return transceiver;
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.getMid())) return transceiver;
        }
        return null;
    }

    /**
     * Once an offer and its answer are both applied, each section's direction is the answer's, seen from
     * this side.
     */
    private void applyNegotiation(List<Section> answer, boolean localAnswer) {
        for (Section section : answer) {
            RtpTransceiver transceiver = byMid(section.mid);
            if (transceiver == null) continue;
            RtpTransceiver.RtpTransceiverDirection direction = section.direction;
            transceiver.setCurrentDirection(localAnswer ? direction
                    : RtpTransceiver.RtpTransceiverDirection.of(direction.receives(), direction.sends()));
        }
    }

    private String checkDescription(SessionDescription description, boolean local) {
        if (description == null || description.description == null) return "SessionDescription is NULL.";
        SessionDescription.Type type = description.type;
        // Pranswer and rollback descriptions, which real WebRTC accepts, are refused here as
        // unsupported.
        if (type != SessionDescription.Type.OFFER && type != SessionDescription.Type.ANSWER) {
            return "Unsupported description type: " + type;
        }
        boolean offer = type == SessionDescription.Type.OFFER;
        SignalingState expected = offer ? SignalingState.STABLE
                : local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (signalingState != expected) {
            return "Failed to set " + (local ? "local " : "remote ") + type.name().toLowerCase(Locale.ROOT)
                    + " sdp: Called in wrong state: " + signalingState;
        }
        List<Section> sections = sections(description.description);
        if (sections.isEmpty() && !offer) return "Failed to parse SessionDescription.";
        if (!sections.isEmpty() && attribute(description.description, "a=fingerprint:sha-256 ") == null) {
            return "Failed to set " + (local ? "local" : "remote") + " description: Called with SDP without DTLS fingerprint.";
        }
        if (attribute(description.description, "a=ice-ufrag:") == null && !sections.isEmpty()) {
            return "Failed to parse SessionDescription: ice-ufrag missing.";
        }
        if (!offer) {
            List<Section> offered = sections(local ? remoteDescription.description : localDescription.description);
            if (offered.size() != sections.size()) {
                return "Failed to set " + (local ? "local" : "remote") + " answer sdp: The order of m-lines in answer doesn't match order in offer.";
            }
            for (int i = 0; i < sections.size(); i++) {
                if (!offered.get(i).mid.equals(sections.get(i).mid)) {
                    return "Failed to set " + (local ? "local" : "remote") + " answer sdp: The order of m-lines in answer doesn't match order in offer.";
                }
            }
        }
        return null;
    }

    private void gather() {
        gatheredUfrag = localUfrag;
        String ufrag = localUfrag;
        List<Section> sections = sections(localDescription.description);
        if (sections.isEmpty()) return;
        String mid = sections.get(0).mid;
        // The only candidate is this socket's loopback host address, whatever the configured ICE
        // servers or transport type: even RELAY, under which a real connection gathers only TURN
        // candidates, gets it.
        IceCandidate host = new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag);
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        post(() -> observer.onIceCandidate(host));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** Runs on the signaling thread whenever descriptions or candidates change. */
    private void tryConnect() {
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null || gatheredUfrag == null) return;
            if (iceConnectionState == IceConnectionState.CONNECTED || remotePorts.isEmpty()) return;
            for (int remotePort : remotePorts) send("check", remoteUfrag, remotePort);
            // A check that is lost or unanswered leaves the state at CHECKING: there is no retry
            // timer and no FAILED state, whereas real ICE fails once its checks time out. Checks
            // are sent again only when a later description or candidate posts tryConnect.
            if (iceConnectionState != IceConnectionState.NEW) return;
            iceConnectionState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
    }

    /** Runs on the signaling thread when the remote side checks this one or answers its check. */
    private void connected(int remotePort) {
        boolean checking;
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null) return;
            if (iceConnectionState == IceConnectionState.CONNECTED) return;
            checking = iceConnectionState == IceConnectionState.NEW;
            connectedTo = remotePort;
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        if (checking) observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** Datagrams are "kind toUfrag fromUfrag"; those for another ufrag are ignored. */
    private void receive() {
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
            int from = packet.getPort();
            if (fields.length == 3) post(() -> received(fields[0], fields[1], fields[2], from));
        }
    }

    private void received(String kind, String toUfrag, String fromUfrag, int from) {
        synchronized (this) {
            if (closed || !toUfrag.equals(gatheredUfrag)) return;
            if (kind.equals("check")) {
                send("answer", fromUfrag, from);
                if (remoteUfrag == null) remotePorts.add(from);
            }
            if (!fromUfrag.equals(remoteUfrag)) return;
        }
        if (kind.equals("check") || kind.equals("answer")) connected(from);
        else if (kind.equals("bye")) lostPeer(from);
    }

    private void send(String kind, String toUfrag, int toPort) {
        byte[] data = (kind + " " + toUfrag + " " + gatheredUfrag).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", toPort)));
        } catch (IOException e) {
            // Lost, as any datagram can be.
        }
    }

    /**
     * Only a goodbye disconnects: a peer that stops without close() leaves this side CONNECTED,
     * whereas real ICE notices the silence through its consent checks and goes DISCONNECTED.
     */
    private void lostPeer(int peerPort) {
        synchronized (this) {
            if (closed || connectedTo == null || connectedTo != peerPort) return;
            connectedTo = null;
            remotePorts.remove(peerPort);
            iceConnectionState = IceConnectionState.DISCONNECTED;
        }
        observer.onIceConnectionReceivingChange(false);
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private StringBuilder sessionHeader() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        List<String> mids = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid() != null) mids.add(transceiver.getMid());
        }
        if (!mids.isEmpty()) sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        return sdp;
    }

    private void appendSection(StringBuilder sdp, RtpTransceiver transceiver,
                               RtpTransceiver.RtpTransceiverDirection direction, String setup) {
        boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        // Each section offers a fixed codec list with no fmtp or rtcp-fb lines, whatever the
        // encoder factory supports, and a remote's rtpmap lines are never read, so no codec is
        // really negotiated. The ice-pwd is new for every section of every description and is
        // never read back: checks here carry only ufrags, whereas real ICE authenticates its
        // checks with the password.
        sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96 102\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(localUfrag).append("\r\n")
                .append("a=ice-pwd:").append(randomToken(22)).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(transceiver.getMid()).append("\r\n")
                .append("a=").append(directionName(direction)).append("\r\n");
        MediaStreamTrack track = transceiver.getSender().track();
        if (direction.sends() && track != null) {
            List<String> streams = transceiver.getSender().streams();
            sdp.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ')
                    .append(track.id()).append("\r\n");
        }
        sdp.append("a=rtcp-mux\r\n");
        if (video) {
            sdp.append("a=rtpmap:96 VP8/90000\r\n").append("a=rtpmap:102 H264/90000\r\n");
        } else {
            sdp.append("a=rtpmap:111 opus/48000/2\r\n");
        }
    }

    private static final class Section {
        final MediaStreamTrack.MediaType mediaType;
        final String mid;
        final RtpTransceiver.RtpTransceiverDirection direction;

        Section(MediaStreamTrack.MediaType mediaType, String mid, RtpTransceiver.RtpTransceiverDirection direction) {
            this.mediaType = mediaType;
            this.mid = mid;
            this.direction = direction;
        }
    }

    private static List<Section> sections(String sdp) {
        List<Section> sections = new ArrayList<>();
        MediaStreamTrack.MediaType type = null;
        String mid = null;
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (type != null) sections.add(new Section(type, mid == null ? Integer.toString(sections.size()) : mid, direction));
                // Any m-line other than video, a data section included, is taken as audio; the
                // real connection treats m=application as a data channel section.
                type = line.startsWith("m=video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                mid = null;
                direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            } else if (type != null && line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length()).trim();
            } else if (type != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                String name = line.substring(2);
                direction = RtpTransceiver.RtpTransceiverDirection.of(name.startsWith("send"),
                        name.equals("sendrecv") || name.equals("recvonly"));
            }
        }
        if (type != null) sections.add(new Section(type, mid == null ? Integer.toString(sections.size()) : mid, direction));
        return sections;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static String directionName(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_RECV: return "sendrecv";
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            default: return "inactive";
        }
    }

    private static boolean constraintIsTrue(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        }
        for (MediaConstraints.KeyValuePair pair : constraints.optional) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        }
        return false;
    }

    private static void fail(SdpObserver sdpObserver, boolean create, String error) {
        post(() -> {
            if (create) sdpObserver.onCreateFailure(error);
            else sdpObserver.onSetFailure(error);
        });
    }

    private static void post(Runnable callback) {
        SIGNALING.execute(callback);
    }

    private static String randomFingerprint() {
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) hex.append(':');
            hex.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xff));
        }
        return hex.toString();
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }
}
