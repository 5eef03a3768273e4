package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.fail;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * The server's state, in memory (media bytes live in the data folder), and the rules several parts share: who is
 * signed in, who are contacts, who blocked whom. Every access runs under this object's lock (see {@link Http}).
 */
final class Store {
    static final Pattern PIN = Pattern.compile("LT[0-9]{6}");
    static final Pattern HEX64 = Pattern.compile("[0-9a-fA-F]{64}");
    static final Pattern UUID_TEXT = Pattern.compile("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    final Path data;

    Store(Path data) {
        this.data = data;
    }

    static final class User {
        String id, pin, publicKeyHex, email;
        Instant createdAt = now();
        String displayName, picUrl;
        String biodata = "", brainchild = "", dateOfBirth = "";
        final Map<String, Rule> privacy = new LinkedHashMap<>();
        PreKey signedPreKey;
        final Deque<PreKey> oneTimePreKeys = new ArrayDeque<>();
        long lastSeen;
        boolean deleted, wipePending;
        String referralCode;
    }

    /** Who may see one profile field: everyone, contacts, except (contacts less the list), only (the list), me. */
    record Rule(String audience, List<String> contacts) {}

    record PreKey(int keyId, String publicKey, String signature) {}

    static final class ContactRequest {
        int id;
        String senderId, receiverId, message, status = "pending";
        Instant createdAt = now(), updatedAt = createdAt;
    }

    static final class Group {
        String id, name, description = "", picUrl = "", creatorId;
        Instant createdAt = now();
        final Map<String, Member> members = new LinkedHashMap<>();
        boolean allowScreenshot, allowScreenshotVideoCall, allowRecordCall, allowSendMessages = true, allowEditSettings;
        String screenshotMode = "without_media";
    }

    static final class Member {
        int id;
        String userId, role = "member", status = "waiting";
        Instant joinedAt = now();
    }

    /** A community: its own members (the group roles and invitations) and the groups its admins linked to it. */
    static final class Community {
        String id, name, description = "", creatorId;
        Instant createdAt = now();
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<String> groupIds = new ArrayList<>();
    }

    static final class Asset {
        String id, ownerId, fileName, mimeType, deleteToken, uploadId, purpose;
        long size;
        long expiresAt; // epoch ms, 0 = kept
    }

    static final class Upload {
        String name, sha256;
        long size, offset;
        Path file;
        Asset finished;
    }

    static final class Order {
        String id, ownerId, purchaseType, status = "pending";
        long paidAt;
    }

    record Otp(String code, long expiresAt, long sentAt, int[] wrongTries) {}

    record Verified(String email, long expiresAt) {}

    record Challenge(String userId, String message, long expiresAt) {}

    final Map<String, User> users = new HashMap<>();
    final Map<String, User> usersByPin = new HashMap<>();
    final Map<String, User> usersByEmail = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Verified> verifications = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<Integer, ContactRequest> contactRequests = new LinkedHashMap<>();
    final Set<String> blocks = new HashSet<>(); // "blockerId>blockedId"
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Community> communities = new LinkedHashMap<>();
    final Map<String, Asset> assets = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>(); // "ownerId/uploadId"
    final Map<String, Order> orders = new HashMap<>();
    final Map<String, Object> reports = new LinkedHashMap<>();
    int nextRequestId = 1, nextMemberId = 1;

    // ---- identity and sessions

    String issueToken(User user) {
        String token = randomHex(32);
        tokens.put(token, user.id);
        return token;
    }

    /** The user behind a bearer token, or null. */
    User userForToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String id = tokens.get(authorization.substring(7).trim());
        return id == null ? null : users.get(id);
    }

    /** The signed-in user of a call; 401 without a valid token or for a deleted account. */
    User me(Http.Exchange x) {
        User user = userForToken(x.header("Authorization"));
        if (user == null) throw fail(401, "unauthorized", "Sign in again");
        if (user.deleted) throw fail(401, "account_deleted", "This account was deleted");
        return user;
    }

    /** A live account by PIN; 404 otherwise. */
    User byPin(String pin) {
        User user = pin == null ? null : usersByPin.get(pin.trim().toUpperCase());
        if (user == null || user.deleted) throw fail(404, "not_found", "No account has this PIN");
        return user;
    }

    /** A live account by user id or PIN, or null. */
    User find(String idOrPin) {
        if (idOrPin == null) return null;
        User user = users.get(idOrPin.toLowerCase());
        if (user == null) user = usersByPin.get(idOrPin.toUpperCase());
        return user == null || user.deleted ? null : user;
    }

    /** The PIN a caller names as its own must be its own: 403 otherwise. */
    static void requireSelf(User me, String pin) {
        if (pin == null || !pin.trim().equalsIgnoreCase(me.pin)) throw fail(403, "forbidden", "That PIN is not yours");
    }

    // ---- relations

    boolean blockedEitherWay(User a, User b) {
        return blocks.contains(a.id + ">" + b.id) || blocks.contains(b.id + ">" + a.id);
    }

    boolean areContacts(User a, User b) {
        for (ContactRequest r : contactRequests.values()) {
            if (r.status.equals("accepted") && ((r.senderId.equals(a.id) && r.receiverId.equals(b.id))
                    || (r.senderId.equals(b.id) && r.receiverId.equals(a.id)))) return true;
        }
        return false;
    }

    /** Accepted, unblocked contacts of a user. */
    List<User> contactsOf(User user) {
        List<User> result = new ArrayList<>();
        for (ContactRequest r : contactRequests.values()) {
            if (!r.status.equals("accepted")) continue;
            String other = r.senderId.equals(user.id) ? r.receiverId : r.receiverId.equals(user.id) ? r.senderId : null;
            User peer = other == null ? null : users.get(other);
            if (peer != null && !peer.deleted && !blockedEitherWay(user, peer) && !result.contains(peer)) result.add(peer);
        }
        return result;
    }

    Rule rule(User owner, String field) {
        Rule rule = owner.privacy.get(field);
        if (rule != null) return rule;
        return new Rule(field.equals("name") || field.equals("photo") ? "everyone" : "contacts", List.of());
    }

    /** Whether the viewer may see one profile field of the owner. */
    boolean visible(User owner, User viewer, String field) {
        if (owner == viewer) return true;
        if (blockedEitherWay(owner, viewer)) return false;
        Rule rule = rule(owner, field);
        boolean contact = areContacts(owner, viewer);
        return switch (rule.audience()) {
            case "everyone" -> true;
            case "me" -> false;
            case "only" -> rule.contacts().contains(viewer.pin) || rule.contacts().contains(viewer.id);
            case "except" -> contact && !rule.contacts().contains(viewer.pin) && !rule.contacts().contains(viewer.id);
            default -> contact;
        };
    }

    boolean isElite(User user) {
        long now = System.currentTimeMillis();
        return orders.values().stream().anyMatch(o -> o.ownerId.equals(user.id) && o.purchaseType.equals("elite")
                && o.paidAt > 0 && o.paidAt + ELITE_MILLIS > now);
    }

    static final long ELITE_MILLIS = 365L * 24 * 3600 * 1000;

    // ---- helpers

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HEX.formatHex(b);
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    static byte[] unhex(String hex) {
        return HEX.parseHex(hex);
    }

    /** Ed25519 detached signature check (BouncyCastle); false for malformed input. */
    static boolean verifyEd25519(String publicKeyHex, byte[] message, String signatureHex) {
        try {
            byte[] key = unhex(publicKeyHex), signature = unhex(signatureHex);
            if (key.length != 32 || signature.length != 64) return false;
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(key, 0));
            signer.update(message, 0, message.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
