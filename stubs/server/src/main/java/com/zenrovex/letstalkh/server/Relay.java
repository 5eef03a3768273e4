/*
 * Runs the socket side of the local server. Each Endpoint callback takes the store lock before
 * calling open, receive or close, so the maps here are touched one frame at a time. The maps are
 * sockets (live sessions per user id), queues (frames kept per recipient) and awaiting (recipients
 * yet to ACK, keyed "senderId messageId"). deliver first drops a queued frame with the same
 * messageId and sender, then queues the new one and pushes it to every live socket of the
 * recipient. The frame stays until an ACK or its expiry, which open and sweep enforce. When the
 * last awaited recipient ACKs, the sender gets a DELIVERED status, which is itself queued but not
 * awaited. The receipt key and key id are drawn at random for each Relay, so openReceipt accepts
 * only receipts made by the same running instance.
 */
package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.Exchange.str;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovex.letstalkh.server.Store.Group;
import com.zenrovex.letstalkh.server.Store.Member;
import com.zenrovex.letstalkh.server.Store.User;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * The WebSocket relay (api/v1/ws): store-and-forward per recipient until the recipient ACKs by messageId, status
 * frames to the sender, read receipts, typing, presence to accepted contacts, group fan-out and membership notices.
 * Frames are one JSON object each; README.md ("Local server") has the table.
 */
public final class Relay {
    private static final long KEEP_MILLIS = 30L * 24 * 3600 * 1000;
    private static final Pattern MESSAGE_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");

    /** A frame kept for one recipient until acknowledged; counted toward the sender's DELIVERED when delivery is set. */
    private record Queued(String messageId, String senderId, String groupId, String frame, long expiresAt, boolean delivery) {}

    private final Store store;
    private final Map<String, List<Session>> sockets = new HashMap<>();
    private final Map<String, List<Queued>> queues = new HashMap<>();
    private final Map<String, Set<String>> awaiting = new HashMap<>(); // "senderId messageId" -> recipients yet to ACK
    private final String receiptKeyId = Store.randomHex(8);
    private final byte[] receiptKey = Store.unhex(Store.randomHex(32));

    Relay(Store store) {
        this.store = store;
    }

    /** The endpoint of one authenticated socket (public: Jetty reaches its methods through public method handles). */
    Session.Listener endpoint(User user) {
        return new Endpoint(this, user);
    }

    public static final class Endpoint extends Session.Listener.AbstractAutoDemanding {
        private final Relay relay;
        private final User user;

        Endpoint(Relay relay, User user) {
            this.relay = relay;
            this.user = user;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            super.onWebSocketOpen(session);
            synchronized (relay.store) {
                relay.open(user, session);
            }
        }

        @Override
        public void onWebSocketText(String text) {
            synchronized (relay.store) {
                relay.receive(user, getSession(), text);
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            synchronized (relay.store) {
                relay.close(user, getSession());
            }
        }
    }

    boolean online(User user) {
        return !sockets.getOrDefault(user.id, List.of()).isEmpty();
    }

    // ---- connection

    private void open(User user, Session session) {
        List<Session> mine = sockets.computeIfAbsent(user.id, k -> new ArrayList<>());
        boolean first = mine.isEmpty();
        mine.add(session);
        for (User contact : store.contactsOf(user)) {
            send(session, Http.GSON.toJson(presenceFrame(contact)));
            if (first) push(contact, Http.GSON.toJson(presenceFrame(user)));
        }
        long now = System.currentTimeMillis();
        List<Queued> queue = queues.getOrDefault(user.id, new ArrayList<>());
        queue.removeIf(q -> q.expiresAt < now);
        for (Queued q : queue) send(session, q.frame);
    }

    private void close(User user, Session session) {
        List<Session> mine = sockets.getOrDefault(user.id, new ArrayList<>());
        if (!mine.remove(session) || !mine.isEmpty()) return;
        user.lastSeen = System.currentTimeMillis();
        for (User contact : store.contactsOf(user)) push(contact, Http.GSON.toJson(presenceFrame(user)));
    }

    private static void send(Session session, String text) {
        if (session.isOpen()) session.sendText(text, Callback.NOOP);
    }

    private void push(User to, String text) {
        for (Session s : sockets.getOrDefault(to.id, List.of())) send(s, text);
    }

    private void deliver(User to, Queued q) {
        List<Queued> queue = queues.computeIfAbsent(to.id, k -> new ArrayList<>());
        queue.removeIf(old -> old.messageId.equals(q.messageId) && java.util.Objects.equals(old.senderId, q.senderId));
        queue.add(q);
        push(to, q.frame);
    }

    // ---- frames from a client

    private void receive(User user, Session session, String text) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            send(session, Http.GSON.toJson(obj("type", "ERROR", "status", "FAILED", "payload", "Malformed frame")));
            return;
        }
        try {
            String type = str(frame, "type");
            switch (type == null ? "MESSAGE" : type) {
                case "MESSAGE" -> message(user, session, frame);
                case "ACK" -> ack(user, str(frame, "messageId"));
                case "READ_RECEIPT" -> readReceipt(user, session, frame);
                case "TYPING" -> typing(user, frame);
                default -> send(session, Http.GSON.toJson(obj("type", "ERROR", "messageId", str(frame, "messageId"),
                        "status", "FAILED", "payload", "Unknown frame type " + type)));
            }
        } catch (RuntimeException e) { // a member of the wrong kind
            send(session, Http.GSON.toJson(obj("type", "ERROR", "status", "FAILED", "payload", "Malformed frame")));
        }
    }

    private static void status(Session session, String messageId, String status, String from, String reason) {
        send(session, Http.GSON.toJson(obj("type", "STATUS", "messageId", messageId, "status", status, "from", from, "payload", reason)));
    }

    private void message(User sender, Session session, JsonObject f) {
        String messageId = str(f, "messageId"), to = str(f, "to");
        if (messageId == null || !MESSAGE_ID.matcher(messageId).matches()) {
            send(session, Http.GSON.toJson(obj("type", "ERROR", "status", "FAILED", "payload", "A message needs a messageId")));
            return;
        }
        long now = System.currentTimeMillis();
        long expiresAt = f.has("expiresAt") && !f.get("expiresAt").isJsonNull() ? f.get("expiresAt").getAsLong() : 0;
        long sentAt = f.has("sentAt") && !f.get("sentAt").isJsonNull() ? f.get("sentAt").getAsLong() : now;
        if (expiresAt > 0 && expiresAt <= now) {
            status(session, messageId, "FAILED", to, "expired");
            return;
        }
        String commitment = str(f, "reportCommitment");
        Group group = to == null ? null : store.groups.get(to);
        if (group != null) {
            groupMessage(sender, session, group, f, messageId, sentAt, expiresAt, commitment);
            return;
        }
        User peer = store.find(to);
        if (peer == null || peer == sender || store.blockedEitherWay(sender, peer)) {
            status(session, messageId, "FAILED", to, "unknown recipient");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "MESSAGE");
        out.addProperty("messageId", messageId);
        out.addProperty("senderId", sender.id);
        out.addProperty("senderPin", sender.pin);
        if (f.has("packet")) {
            out.add("packet", f.get("packet"));
        } else if (f.has("payload") && f.get("payload").isJsonPrimitive()) {
            out.addProperty("payload", f.get("payload").getAsString());
        } else {
            status(session, messageId, "FAILED", to, "a message needs a packet or a payload");
            return;
        }
        out.addProperty("sentAt", sentAt);
        if (expiresAt > 0) out.addProperty("expiresAt", expiresAt);
        String receipt = receipt(sender, peer, null, messageId, expiresAt, commitment);
        if (receipt != null) out.addProperty("reportReceipt", receipt);
        awaiting.put(sender.id + " " + messageId, new HashSet<>(Set.of(peer.id)));
        deliver(peer, new Queued(messageId, sender.id, null, out.toString(), expiresAt > 0 ? expiresAt : now + KEEP_MILLIS, true));
        status(session, messageId, "SENT", peer.id, null);
        if (!online(peer)) status(session, messageId, "QUEUED", peer.id, null);
    }

    private void groupMessage(User sender, Session session, Group g, JsonObject f, String messageId, long sentAt,
                              long expiresAt, String commitment) {
        Member me = g.members.get(sender.id);
        if (me == null || !me.status.equals("joined")) {
            status(session, messageId, "FAILED", g.id, "not a member of this group");
            return;
        }
        if (!me.role.equals("admin") && !g.allowSendMessages) {
            status(session, messageId, "FAILED", g.id, "only admins can send in this group");
            return;
        }
        String payload = str(f, "payload");
        if (payload == null) {
            status(session, messageId, "FAILED", g.id, "a group message needs a payload");
            return;
        }
        Set<String> recipients = new HashSet<>();
        boolean allOnline = true;
        long keep = expiresAt > 0 ? expiresAt : System.currentTimeMillis() + KEEP_MILLIS;
        for (Member m : g.members.values()) {
            User member = store.users.get(m.userId);
            if (member == sender || !m.status.equals("joined") || member.deleted) continue;
            Map<String, Object> out = obj("type", "GROUP_MESSAGE", "messageId", messageId, "senderId", sender.id,
                    "senderPin", sender.pin, "from", g.id, "groupId", g.id, "payload", payload, "sentAt", sentAt,
                    "expiresAt", expiresAt > 0 ? expiresAt : null,
                    "reportReceipt", receipt(sender, member, g.id, messageId, expiresAt, commitment));
            recipients.add(member.id);
            allOnline &= online(member);
            deliver(member, new Queued(messageId, sender.id, g.id, Http.GSON.toJson(out), keep, true));
        }
        if (!recipients.isEmpty()) awaiting.put(sender.id + " " + messageId, recipients);
        status(session, messageId, "SENT", g.id, null);
        if (!allOnline) status(session, messageId, "QUEUED", g.id, null);
    }

    private void ack(User user, String messageId) {
        List<Queued> queue = queues.get(user.id);
        if (messageId == null || queue == null) return;
        for (Queued q : new ArrayList<>(queue)) {
            if (!q.messageId.equals(messageId)) continue;
            queue.remove(q);
            Set<String> pending = q.delivery ? awaiting.get(q.senderId + " " + messageId) : null;
            if (pending == null || !pending.remove(user.id) || !pending.isEmpty()) continue;
            awaiting.remove(q.senderId + " " + messageId);
            User sender = store.users.get(q.senderId);
            String from = q.groupId != null ? q.groupId : user.id;
            deliver(sender, new Queued(messageId, null, null, Http.GSON.toJson(obj("type", "STATUS", "messageId", messageId,
                    "status", "DELIVERED", "from", from)), System.currentTimeMillis() + KEEP_MILLIS, false));
        }
    }

    private void readReceipt(User reader, Session session, JsonObject f) {
        User peer = store.find(str(f, "to"));
        JsonArray ids = f.has("messageIds") && f.get("messageIds").isJsonArray() ? f.getAsJsonArray("messageIds") : null;
        if (peer == null || ids == null || store.blockedEitherWay(reader, peer)) {
            send(session, Http.GSON.toJson(obj("type", "ERROR", "status", "FAILED", "payload", "Unknown recipient")));
            return;
        }
        List<String> messageIds = new ArrayList<>();
        for (JsonElement id : ids) messageIds.add(id.getAsString());
        String id = "read-" + UUID.randomUUID();
        deliver(peer, new Queued(id, reader.id, null, Http.GSON.toJson(obj("type", "READ_RECEIPT", "messageId", id,
                "messageIds", messageIds, "status", "READ", "from", reader.id, "senderId", reader.id)),
                System.currentTimeMillis() + KEEP_MILLIS, false));
    }

    private void typing(User sender, JsonObject f) {
        String groupId = str(f, "groupId"), to = str(f, "to");
        if (groupId == null && to != null && store.groups.containsKey(to)) groupId = to;
        boolean typing = f.has("typing") && f.get("typing").getAsBoolean();
        String frame = Http.GSON.toJson(obj("type", "TYPING", "senderId", sender.id, "pin", sender.pin, "groupId", groupId,
                "typing", typing));
        if (groupId != null) {
            Group g = store.groups.get(groupId);
            Member me = g == null ? null : g.members.get(sender.id);
            if (me == null || !me.status.equals("joined")) return;
            for (Member m : g.members.values()) {
                if (m != me && m.status.equals("joined")) push(store.users.get(m.userId), frame);
            }
        } else {
            User peer = store.find(to);
            if (peer != null && store.areContacts(sender, peer) && !store.blockedEitherWay(sender, peer)) push(peer, frame);
        }
    }

    // ---- server events

    Map<String, Object> presence(User user, boolean shown) {
        boolean on = shown && online(user);
        return obj("userId", user.id, "pin", user.pin, "online", on,
                "lastSeen", !shown ? 0L : on ? System.currentTimeMillis() : user.lastSeen, "mediaVersion", 1);
    }

    private Map<String, Object> presenceFrame(User user) {
        Map<String, Object> frame = obj("type", "PRESENCE");
        frame.putAll(presence(user, true));
        return frame;
    }

    /** After a contact request is accepted or a block changes: each side sees the other's presence, or offline. */
    void contactsChanged(User a, User b) {
        boolean related = store.areContacts(a, b) && !store.blockedEitherWay(a, b);
        push(b, Http.GSON.toJson(withType(presence(a, related))));
        push(a, Http.GSON.toJson(withType(presence(b, related))));
    }

    private static Map<String, Object> withType(Map<String, Object> presence) {
        Map<String, Object> frame = obj("type", "PRESENCE");
        frame.putAll(presence);
        return frame;
    }

    /** GROUP_MEMBER_JOINED (to the joined members) or GROUP_MEMBER_REMOVED (to the removed member), kept until ACKed. */
    void groupNotice(User to, String type, Group g, User member) {
        String id = "group-event-" + UUID.randomUUID();
        String name = member.displayName == null || member.displayName.isBlank() ? member.pin : member.displayName;
        deliver(to, new Queued(id, null, g.id, Http.GSON.toJson(obj("type", type, "messageId", id, "groupId", g.id,
                "groupName", g.name, "memberId", member.id, "memberName", name, "sentAt", System.currentTimeMillis())),
                System.currentTimeMillis() + KEEP_MILLIS, false));
    }

    /**
     * The report receipt "A.B.C" for a message that carries a report commitment: A the key id, B base64url of
     * {s, r, g, p, e, c}, C base64url of HMAC-SHA256 over "A.B" with this server's key.
     */
    private String receipt(User sender, User recipient, String groupId, String messageId, long expiresAt, String commitment) {
        if (commitment == null || !Store.HEX64.matcher(commitment).matches()) return null;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString(Http.GSON.toJson(obj("s", sender.id, "r", recipient.id, "g", groupId, "p", messageId,
                "e", expiresAt, "c", commitment.toLowerCase())).getBytes(StandardCharsets.UTF_8));
        String signed = receiptKeyId + "." + body;
        return signed + "." + b64.encodeToString(mac(signed));
    }

    /** The payload {s, r, g, p, e, c} of a report receipt this server made, or null for any other string. */
    JsonObject openReceipt(String receipt) {
        String[] parts = receipt.split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals(receiptKeyId)) return null;
        try {
            byte[] given = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(given, mac(parts[0] + "." + parts[1]))) return null;
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IllegalArgumentException e) { // not base64url
            return null;
        }
    }

    private byte[] mac(String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(receiptKey, "HmacSHA256"));
            return mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops frames past their expiry (run now and then). */
    void sweep() {
        long now = System.currentTimeMillis();
        queues.values().forEach(q -> q.removeIf(e -> e.expiresAt < now));
    }
}
