/*
 * Registers this server's account routes on Http and answers them from Store. The routes cover
 * sign-up by an e-mailed four-digit code and a verification token, sign-in by an Ed25519-signed
 * challenge, device reports, settings and profile, pre-key upload and bundles, ICE servers and
 * elite orders. Each code is appended to the outbox file as one line holding the address and the
 * code. markPaid marks an order paid and has no route.
 */
package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.Exchange.need;
import static com.zenrovex.letstalkh.server.Http.Exchange.str;
import static com.zenrovex.letstalkh.server.Http.fail;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovex.letstalkh.server.Store.User;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Sign-up by e-mail code, sign-in by identity proof, the account's own settings, pre-keys, config and elite. */
final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern HEX128 = Pattern.compile("[0-9a-fA-F]{128}");
    private static final Set<String> AUDIENCES = Set.of("everyone", "contacts", "except", "only", "me");
    private static final long OTP_MILLIS = 10 * 60_000, OTP_RESEND_MILLIS = 30_000, TOKEN_MILLIS = 30 * 60_000;
    private static final long CHALLENGE_MILLIS = 5 * 60_000;

    private final Store store;
    private final Path outbox;
    private final List<String> iceUrls;
    private final JsonElement androidRelease;

    Accounts(Store store, Path outbox, List<String> iceUrls, String androidRelease) {
        this.store = store;
        this.outbox = outbox;
        this.iceUrls = iceUrls;
        this.androidRelease = androidRelease == null ? null : JsonParser.parseString(androidRelease);
    }

    void routes(Http http) {
        http.on("GET", "/api/v1/app-config", x -> x.send(200, obj("features", obj("registration", true,
                "group_creation", true, "community_creation", true, "voice_transcription", false), "android_release", androidRelease)));
        http.on("POST", "/api/v1/app/open", x -> x.empty(204));
        http.on("POST", "/api/v1/auth/request-otp", this::requestOtp);
        http.on("POST", "/api/v1/auth/verify-otp", this::verifyOtp);
        http.on("GET", "/api/v1/pin/check", this::checkPin);
        http.on("POST", "/api/v1/register", this::register);
        http.on("POST", "/api/v1/auth/identity-challenge", this::challenge);
        http.on("POST", "/api/v1/auth/identity-proof", this::proof);
        http.on("POST", "/api/v1/auth/device-security", this::deviceSecurity);
        http.on("GET", "/api/v1/me/settings", x -> x.send(200, settings(store.me(x))));
        http.on("PUT", "/api/v1/me/settings", this::updateSettings);
        http.on("PUT", "/api/v1/me/profile", this::updateProfile);
        http.on("POST", "/api/v1/me/delete", this::deleteAccount);
        http.on("POST", "/api/v1/prekeys", this::uploadPreKeys);
        http.on("GET", "/api/v1/prekeys/{userId}", this::preKeyBundle);
        http.on("GET", "/api/v1/prekeys/{userId}/count", this::preKeyCount);
        http.on("GET", "/api/v1/calls/ice", this::ice);
        http.on("GET", "/api/v1/me/elite", this::elite);
        http.on("POST", "/api/v1/me/elite/checkout", this::checkout);
        http.on("PUT", "/api/v1/me/upgrade-referral", x -> {
            store.me(x).referralCode = str(x.json(), "referral_code");
            x.empty(204);
        });
    }

    // ---- sign-up

    private static String email(String raw) {
        String email = raw == null ? "" : raw.trim().toLowerCase();
        if (!EMAIL.matcher(email).matches()) throw fail(400, "invalid_email", "Enter a valid e-mail address");
        return email;
    }

    private void requestOtp(Http.Exchange x) throws IOException {
        JsonObject body = x.json();
        String email = email(str(body, "email"));
        boolean signup = body.has("signup") && body.get("signup").getAsBoolean();
        User owner = store.usersByEmail.get(email);
        if (signup && owner != null && !owner.deleted)
            throw fail(409, "email_in_use", "This e-mail address already belongs to an account");
        long now = System.currentTimeMillis();
        Store.Otp previous = store.otps.get(email);
        if (previous != null && now - previous.sentAt() < OTP_RESEND_MILLIS)
            throw fail(429, "rate_limited", "A code was recently sent. Please wait before requesting another.");
        String code = String.format("%04d", Store.randomInt(10_000));
        store.otps.put(email, new Store.Otp(code, now + OTP_MILLIS, now, new int[1]));
        // the mail stand-in: one line per mail
        Files.writeString(outbox, email + " " + code + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        x.send(200, obj("message", "Verification code sent", "email", email, "expires_in", (int) (OTP_MILLIS / 1000)));
    }

    private void verifyOtp(Http.Exchange x) {
        JsonObject body = x.json();
        String email = email(str(body, "email"));
        String code = str(body, "otp");
        Store.Otp otp = store.otps.get(email);
        long now = System.currentTimeMillis();
        if (otp == null || otp.expiresAt() < now || otp.wrongTries()[0] >= 5) {
            store.otps.remove(email);
            throw fail(401, "otp_expired", "This code has expired. Request a new one.");
        }
        if (!otp.code().equals(code)) {
            otp.wrongTries()[0]++;
            throw fail(400, "invalid_otp", "Invalid code");
        }
        store.otps.remove(email);
        String token = Store.randomHex(32);
        store.verifications.put(token, new Store.Verified(email, now + TOKEN_MILLIS));
        x.send(200, obj("status", "verified", "email", email, "verification_token", token));
    }

    /** A verification token issued for this e-mail and not expired; 401 otherwise. Spent when spend is set. */
    private void checkVerification(String email, String token, boolean spend) {
        Store.Verified v = token == null ? null : store.verifications.get(token);
        if (v == null || !v.email().equals(email) || v.expiresAt() < System.currentTimeMillis())
            throw fail(401, "invalid_verification_token", "Verify your e-mail address again");
        if (spend) store.verifications.remove(token);
    }

    private static String pin(String raw) {
        if (raw == null || !Store.PIN.matcher(raw).matches()) throw fail(400, "invalid_pin", "PIN must be LT + 6 digits");
        return raw;
    }

    private void checkPin(Http.Exchange x) {
        String pin = pin(x.query("pin"));
        boolean available = !store.usersByPin.containsKey(pin);
        x.send(200, obj("pin", pin, "available", available, "message", available ? "PIN available" : "PIN already in use"));
    }

    private void register(Http.Exchange x) {
        if (!"2".equals(x.header("X-LetsTalkh-Signup"))) throw fail(400, "unsupported_client", "Update the app to sign up");
        JsonObject body = x.json();
        String pin = pin(str(body, "pin"));
        String key = str(body, "public_key");
        if (key == null || !Store.HEX64.matcher(key).matches())
            throw fail(400, "invalid_public_key", "The identity key must be 64 hex characters");
        if (store.usersByPin.containsKey(pin)) throw fail(409, "pin_taken", "This PIN is already registered");
        String email = str(body, "email") == null ? null : email(str(body, "email"));
        if (email == null) throw fail(401, "verification_required", "Verify your e-mail address first");
        checkVerification(email, str(body, "verification_token"), false);
        User owner = store.usersByEmail.get(email);
        if (owner != null && !owner.deleted) throw fail(409, "email_in_use", "This e-mail address already belongs to an account");
        store.verifications.remove(str(body, "verification_token"));
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.pin = pin;
        user.publicKeyHex = key.toLowerCase();
        user.email = email;
        user.referralCode = str(body, "referral_code");
        store.users.put(user.id, user);
        store.usersByPin.put(pin, user);
        store.usersByEmail.put(email, user);
        x.send(200, obj("message", "Registered", "user_id", user.id, "public_key", user.publicKeyHex,
                "token", store.issueToken(user)));
    }

    // ---- sign-in by identity proof

    private void challenge(Http.Exchange x) {
        String pin = need(x.json(), "pin").trim().toUpperCase();
        User user = store.usersByPin.get(pin);
        if (user == null || user.deleted) throw fail(404, "not_found", "No account has this PIN");
        String id = Store.randomHex(16);
        String message = "letstalkh-auth-v1:" + pin + ":" + id + ":" + Store.randomHex(16);
        store.challenges.put(id, new Store.Challenge(user.id, message, System.currentTimeMillis() + CHALLENGE_MILLIS));
        x.send(200, obj("challenge_id", id, "message", message, "public_key_hex", user.publicKeyHex));
    }

    private void proof(Http.Exchange x) {
        JsonObject body = x.json();
        Store.Challenge challenge = store.challenges.remove(need(body, "challenge_id"));
        if (challenge == null || challenge.expiresAt() < System.currentTimeMillis())
            throw fail(401, "invalid_challenge", "The sign-in challenge expired. Try again.");
        User user = store.users.get(challenge.userId());
        String signature = need(body, "signature_hex");
        if (user == null || user.deleted || !Store.verifyEd25519(user.publicKeyHex,
                challenge.message().getBytes(StandardCharsets.UTF_8), signature))
            throw fail(401, "invalid_signature", "The identity proof did not verify");
        x.send(200, obj("user_id", user.id, "pin", user.pin, "public_key_hex", user.publicKeyHex,
                "token", store.issueToken(user)));
    }

    /** Signed device reports; the answer says whether this account has a wipe pending for its devices. */
    private void deviceSecurity(Http.Exchange x) {
        JsonObject body = x.json();
        User user = store.users.get(need(body, "account_id").toLowerCase());
        if (user == null || user.deleted) throw fail(404, "not_found", "Unknown account");
        String action = need(body, "action");
        long issuedAt = body.get("issued_at").getAsLong();
        if (!Set.of("status", "device_tamper", "failed_unlock", "wipe_completed").contains(action))
            throw fail(400, "invalid_action", "Unknown action");
        if (action.equals("status") ? Math.abs(System.currentTimeMillis() / 1000 - issuedAt) > 300 : issuedAt != 0)
            throw fail(400, "stale_event", "The event time is not accepted");
        String message = "letstalkh-device-security-v1:" + user.id + ":" + action + ":" + issuedAt;
        if (!Store.verifyEd25519(user.publicKeyHex, message.getBytes(StandardCharsets.UTF_8), need(body, "signature")))
            throw fail(401, "invalid_signature", "The device event did not verify");
        if (action.equals("wipe_completed")) user.wipePending = false;
        x.send(200, obj("wipe_required", user.wipePending && !action.equals("wipe_completed")));
    }

    // ---- the account's own data

    Map<String, Object> settings(User user) {
        Map<String, Object> privacy = new LinkedHashMap<>();
        user.privacy.forEach((field, rule) -> privacy.put(field, obj("audience", rule.audience(), "contacts", rule.contacts())));
        return obj("biodata", user.biodata, "brainchild", user.brainchild, "date_of_birth", user.dateOfBirth,
                "email", user.email, "email_verified", true, "privacy", privacy, "user_id", user.id, "pin", user.pin,
                "public_key_hex", user.publicKeyHex);
    }

    private void updateSettings(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        String email = str(body, "email");
        if (email != null && !email(email).equals(me.email)) {
            email = email(email);
            checkVerification(email, str(body, "verification_token"), true);
            User owner = store.usersByEmail.get(email);
            if (owner != null && owner != me && !owner.deleted)
                throw fail(409, "email_in_use", "This e-mail address already belongs to an account");
            store.usersByEmail.remove(me.email);
            store.usersByEmail.put(email, me);
            me.email = email;
        }
        if (body.has("privacy") && body.get("privacy").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("privacy").entrySet()) {
                JsonObject rule = e.getValue().getAsJsonObject();
                String audience = str(rule, "audience");
                if (!AUDIENCES.contains(audience)) throw fail(400, "invalid_audience", "Unknown audience: " + audience);
                List<String> contacts = new ArrayList<>();
                if (rule.has("contacts")) rule.getAsJsonArray("contacts").forEach(c -> contacts.add(c.getAsString()));
                me.privacy.put(e.getKey(), new Store.Rule(audience, contacts));
            }
        }
        me.biodata = text(body, "biodata", 500, me.biodata);
        me.brainchild = text(body, "brainchild", 500, me.brainchild);
        me.dateOfBirth = text(body, "date_of_birth", 32, me.dateOfBirth);
        x.send(200, settings(me));
    }

    private static String text(JsonObject body, String key, int max, String current) {
        String value = str(body, key);
        if (value == null) return current;
        if (value.length() > max) throw fail(400, "too_long", key + " is too long");
        return value.trim();
    }

    private void updateProfile(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        if (!me.id.equalsIgnoreCase(need(body, "user_id"))) throw fail(403, "forbidden", "Not your profile");
        if (body.has("display_name")) me.displayName = text(body, "display_name", 100, me.displayName);
        String pic = str(body, "profile_pic_url");
        if (pic != null) {
            if (!pic.isEmpty() && !Media.isMediaUrl(pic)) throw fail(400, "invalid_url", "The photo must be an uploaded media URL");
            me.picUrl = pic.isEmpty() ? null : pic;
        }
        String privacy = str(body, "profile_pic_privacy");
        if (privacy != null) {
            if (!privacy.equals("everyone") && !privacy.equals("contacts_only"))
                throw fail(400, "invalid_privacy", "Photo privacy is everyone or contacts_only");
            me.privacy.put("photo", new Store.Rule(privacy.equals("everyone") ? "everyone" : "contacts", List.of()));
        }
        x.send(200, obj("status", "updated", "user_id", me.id, "pin", me.pin, "display_name", me.displayName,
                "profile_pic_url", me.picUrl, "profile_pic_privacy", photoPrivacy(me)));
    }

    String photoPrivacy(User user) {
        return store.rule(user, "photo").audience().equals("everyone") ? "everyone" : "contacts_only";
    }

    private void deleteAccount(Http.Exchange x) {
        User me = store.me(x);
        Store.requireSelf(me, str(x.json(), "confirmation_pin"));
        me.deleted = true;
        store.usersByEmail.remove(me.email);
        x.empty(204);
    }

    // ---- pre-keys

    private void uploadPreKeys(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        if (!me.id.equalsIgnoreCase(need(body, "user_id"))) throw fail(403, "forbidden", "Not your account");
        String identity = str(body, "identity_key");
        if (identity != null && !identity.isEmpty() && !identity.equalsIgnoreCase(me.publicKeyHex))
            throw fail(409, "identity_mismatch", "The identity key does not match this account");
        JsonObject spk = body.getAsJsonObject("signed_prekey");
        String spkKey = need(spk, "public_key");
        String signature = str(spk, "signature_hex") != null ? str(spk, "signature_hex") : need(spk, "signature");
        if (!Store.HEX64.matcher(spkKey).matches() || !HEX128.matcher(signature).matches()
                || !Store.verifyEd25519(me.publicKeyHex, Store.unhex(spkKey), signature))
            throw fail(400, "invalid_signed_prekey", "The signed pre-key does not verify with the identity key");
        List<Store.PreKey> oneTime = new ArrayList<>();
        if (body.has("one_time_prekeys")) {
            for (JsonElement e : body.getAsJsonArray("one_time_prekeys")) {
                JsonObject k = e.getAsJsonObject();
                String key = need(k, "public_key");
                if (!Store.HEX64.matcher(key).matches()) throw fail(400, "invalid_prekey", "A one-time pre-key is malformed");
                oneTime.add(new Store.PreKey(k.get("key_id").getAsInt(), key.toLowerCase(), null));
            }
        }
        if (oneTime.size() > 1000) throw fail(413, "too_many_prekeys", "At most 1000 pre-keys at once");
        me.signedPreKey = new Store.PreKey(spk.get("key_id").getAsInt(), spkKey.toLowerCase(), signature.toLowerCase());
        if (body.has("replace_inventory") && body.get("replace_inventory").getAsBoolean()) me.oneTimePreKeys.clear();
        for (Store.PreKey k : oneTime) {
            me.oneTimePreKeys.removeIf(old -> old.keyId() == k.keyId());
            me.oneTimePreKeys.addLast(k);
        }
        x.send(200, obj("message", "Pre-keys stored", "uploaded_opk_count", oneTime.size()));
    }

    private void preKeyBundle(Http.Exchange x) {
        User me = store.me(x);
        User owner = store.find(x.param("userId"));
        if (owner == null || store.blockedEitherWay(me, owner)) throw fail(404, "not_found", "Unknown user");
        if (owner.signedPreKey == null) throw fail(404, "no_prekeys", "This user has no pre-keys");
        Store.PreKey one = owner.oneTimePreKeys.pollFirst();
        Store.PreKey spk = owner.signedPreKey;
        x.send(200, obj("user_id", owner.id, "identity_key", owner.publicKeyHex,
                "signed_prekey", obj("key_id", spk.keyId(), "public_key", spk.publicKey(), "signature_hex", spk.signature()),
                "one_time_prekey", one == null ? null : obj("key_id", one.keyId(), "public_key", one.publicKey())));
    }

    private void preKeyCount(Http.Exchange x) {
        User me = store.me(x);
        if (!me.id.equalsIgnoreCase(x.param("userId"))) throw fail(403, "forbidden", "Not your account");
        x.send(200, obj("user_id", me.id, "count", me.oneTimePreKeys.size(), "has_signed_prekey", me.signedPreKey != null));
    }

    // ---- calls and elite

    private void ice(Http.Exchange x) {
        store.me(x);
        List<Object> servers = new ArrayList<>();
        for (String url : iceUrls) servers.add(obj("urls", List.of(url)));
        boolean relay = iceUrls.stream().anyMatch(u -> u.startsWith("turn"));
        x.send(200, obj("iceServers", servers, "expiresAt", System.currentTimeMillis() / 1000 + 3600, "relayAvailable", relay));
    }

    private void elite(Http.Exchange x) {
        User me = store.me(x);
        String orderId = x.query("order");
        Store.Order order = null;
        if (orderId != null) {
            order = store.orders.get(orderId);
            if (order == null || !order.ownerId.equals(me.id)) throw fail(404, "not_found", "Unknown order");
        }
        Long until = store.orders.values().stream()
                .filter(o -> o.ownerId.equals(me.id) && o.purchaseType.equals("elite") && o.paidAt > 0)
                .map(o -> o.paidAt + Store.ELITE_MILLIS).filter(t -> t > System.currentTimeMillis())
                .max(Long::compare).orElse(null);
        x.send(200, obj("elite_until_ms", until, "order_status", order == null ? null : order.status,
                "purchase_type", order == null ? null : order.purchaseType));
    }

    private void checkout(Http.Exchange x) {
        User me = store.me(x);
        String type = str(x.json(), "purchase_type");
        if (type == null) type = "elite";
        if (!type.equals("elite") && !type.equals("donation")) throw fail(422, "invalid_purchase", "Unknown purchase type");
        Store.Order order = new Store.Order();
        order.id = Store.randomHex(16);
        order.ownerId = me.id;
        order.purchaseType = type;
        store.orders.put(order.id, order);
        String page = type.equals("elite") ? "/upgrade.html" : "/donate.html";
        x.send(200, obj("order_id", order.id, "checkout_url",
                "https://www.checkout.example" + page + "#ticket=" + Store.randomHex(32)));
    }

    /** Test-only (admin): marks an order paid. */
    boolean markPaid(String orderId) {
        Store.Order order = store.orders.get(orderId);
        if (order == null) return false;
        order.status = "paid";
        order.paidAt = System.currentTimeMillis();
        return true;
    }
}
