package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.Exchange.need;
import static com.zenrovex.letstalkh.server.Http.Exchange.str;
import static com.zenrovex.letstalkh.server.Http.fail;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrovex.letstalkh.server.Store.ContactRequest;
import com.zenrovex.letstalkh.server.Store.Group;
import com.zenrovex.letstalkh.server.Store.Member;
import com.zenrovex.letstalkh.server.Store.User;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Profiles by PIN, contact requests, blocks, presence, and groups with their roles, invitations and settings. */
final class Social {
    private final Store store;
    private final Accounts accounts;
    private final Relay relay;

    Social(Store store, Accounts accounts, Relay relay) {
        this.store = store;
        this.accounts = accounts;
        this.relay = relay;
    }

    void routes(Http http) {
        http.on("GET", "/api/v1/contacts/profile/{pin}", this::profile);
        http.on("GET", "/api/v1/pin/lookup", this::lookup);
        http.on("POST", "/api/v1/contacts/request", this::sendRequest);
        http.on("GET", "/api/v1/contacts/requests", this::listRequests);
        http.on("POST", "/api/v1/contacts/request/{id}/respond", this::respond);
        http.on("POST", "/api/v1/contacts/block", x -> block(x, true));
        http.on("POST", "/api/v1/contacts/unblock", x -> block(x, false));
        http.on("GET", "/api/v1/contacts/blocked", this::blocked);
        http.on("GET", "/api/v1/presence/{userId}", this::presence);
        http.on("POST", "/api/v1/reports", this::report);
        http.on("POST", "/api/v1/reports/verified", this::verifiedReport);
        http.on("GET", "/api/v1/reports/verified/{id}", this::verifiedReportStatus);
        http.on("POST", "/api/v1/groups", this::createGroup);
        http.on("GET", "/api/v1/groups/my", this::myGroups);
        http.on("GET", "/api/v1/groups/{id}", this::groupInfo);
        http.on("PUT", "/api/v1/groups/{id}", this::updateGroup);
        http.on("DELETE", "/api/v1/groups/{id}", this::exitGroup);
        http.on("PUT", "/api/v1/groups/{id}/admin", this::changeAdmin);
        http.on("GET", "/api/v1/groups/{id}/settings", x -> x.send(200, settings(active(group(x), store.me(x)).g)));
        http.on("PUT", "/api/v1/groups/{id}/settings", this::updateSettings);
        http.on("POST", "/api/v1/groups/{id}/members", this::addMembers);
        http.on("DELETE", "/api/v1/groups/{id}/members/{pin}", this::removeMember);
        http.on("PUT", "/api/v1/groups/{id}/members/{pin}/role", this::setRole);
        http.on("POST", "/api/v1/groups/{id}/request/respond", this::respondToInvite);
    }

    // ---- profiles

    private User requester(Http.Exchange x, String queryName) {
        User me = store.me(x);
        String pin = x.query(queryName);
        if (pin != null) Store.requireSelf(me, pin);
        return me;
    }

    private void profile(Http.Exchange x) {
        User me = requester(x, "requester_pin");
        User owner = store.byPin(x.param("pin"));
        if (store.blockedEitherWay(me, owner)) throw fail(403, "blocked", "This profile is not available");
        String name = store.visible(owner, me, "name") ? owner.displayName : null;
        x.send(200, obj("pin", owner.pin, "user_id", owner.id, "profile_pic_privacy", accounts.photoPrivacy(owner),
                "is_elite", store.isElite(owner), "profile_pic_url", store.visible(owner, me, "photo") ? owner.picUrl : null,
                "display_name", name, "initials", initials(name), "public_key_hex", owner.publicKeyHex,
                "biodata", store.visible(owner, me, "biodata") ? owner.biodata : null,
                "brainchild", store.visible(owner, me, "brainchild") ? owner.brainchild : null,
                "date_of_birth", store.visible(owner, me, "date_of_birth") ? owner.dateOfBirth : null));
    }

    private void lookup(Http.Exchange x) {
        User me = requester(x, "requester_pin");
        User owner = store.byPin(x.query("pin"));
        if (store.blockedEitherWay(me, owner)) throw fail(403, "blocked", "This profile is not available");
        String name = store.visible(owner, me, "name") ? owner.displayName : null;
        x.send(200, obj("pin", owner.pin, "user_id", owner.id, "public_key_hex", owner.publicKeyHex, "display_name", name,
                "profile_pic_privacy", accounts.photoPrivacy(owner), "is_elite", store.isElite(owner),
                "profile_pic_url", store.visible(owner, me, "photo") ? owner.picUrl : null, "initials", initials(name)));
    }

    private static String initials(String name) {
        if (name == null || name.isBlank()) return null;
        StringBuilder b = new StringBuilder();
        for (String word : name.trim().split("\\s+")) if (b.length() < 2) b.append(Character.toUpperCase(word.charAt(0)));
        return b.toString();
    }

    // ---- contact requests

    private void sendRequest(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "sender_pin"));
        User receiver = store.byPin(need(body, "receiver_pin"));
        if (receiver == me) throw fail(400, "self_request", "You cannot add yourself");
        if (store.blockedEitherWay(me, receiver)) throw fail(403, "blocked", "This account cannot be added");
        String message = str(body, "message") == null ? "" : str(body, "message");
        if (message.length() > 500) throw fail(400, "too_long", "The message is too long");
        for (ContactRequest r : store.contactRequests.values()) {
            boolean pair = (r.senderId.equals(me.id) && r.receiverId.equals(receiver.id))
                    || (r.senderId.equals(receiver.id) && r.receiverId.equals(me.id));
            if (pair && r.status.equals("pending")) throw fail(409, "request_pending", "A contact request is already pending");
            if (pair && r.status.equals("accepted")) throw fail(409, "already_contacts", "You are already contacts");
        }
        ContactRequest r = new ContactRequest();
        r.id = store.nextRequestId++;
        r.senderId = me.id;
        r.receiverId = receiver.id;
        r.message = message;
        store.contactRequests.put(r.id, r);
        x.send(200, obj("message", "Contact request sent", "request_id", r.id, "status", r.status));
    }

    private void listRequests(Http.Exchange x) {
        User me = requester(x, "user_pin");
        String type = x.query("type");
        if (!"sent".equals(type) && !"received".equals(type)) throw fail(400, "invalid_type", "type is sent or received");
        List<Object> list = new ArrayList<>();
        for (ContactRequest r : store.contactRequests.values()) {
            if (!(type.equals("sent") ? r.senderId : r.receiverId).equals(me.id)) continue;
            User peer = store.users.get(type.equals("sent") ? r.receiverId : r.senderId);
            if (peer.deleted) continue;
            String name = store.visible(peer, me, "name") ? peer.displayName : null;
            String[] names = name == null ? new String[0] : name.trim().split("\\s+", 2);
            list.add(obj("id", r.id, "sender_pin", store.users.get(r.senderId).pin, "receiver_pin", store.users.get(r.receiverId).pin,
                    "message", r.message, "status", r.status, "created_at", r.createdAt.toString(), "updated_at", r.updatedAt.toString(),
                    "peer_display_name", name, "peer_profile_pic_url", store.visible(peer, me, "photo") ? peer.picUrl : null,
                    "peer_profile_pic_privacy", accounts.photoPrivacy(peer),
                    "peer_first_name", names.length > 0 ? names[0] : null, "peer_last_name", names.length > 1 ? names[1] : null,
                    "peer_user_id", peer.id, "peer_public_key_hex", peer.publicKeyHex,
                    "peer_account_created_at", peer.createdAt.toString()));
        }
        x.send(200, obj("requests", list, "count", list.size()));
    }

    private void respond(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "user_pin"));
        ContactRequest r = store.contactRequests.get(Integer.parseInt(x.param("id")));
        if (r == null || !r.receiverId.equals(me.id)) throw fail(404, "not_found", "No such request");
        if (!r.status.equals("pending")) throw fail(409, "already_answered", "This request was already answered");
        String action = need(body, "action");
        switch (action) {
            case "accept" -> r.status = "accepted";
            case "reject", "decline" -> r.status = "rejected";
            default -> throw fail(400, "invalid_action", "action is accept or reject");
        }
        r.updatedAt = Store.now();
        User sender = store.users.get(r.senderId);
        if (r.status.equals("accepted")) relay.contactsChanged(me, sender);
        x.send(200, obj("message", "Request " + r.status, "request_id", r.id, "status", r.status,
                "peer_user_id", sender.id, "peer_public_key_hex", sender.publicKeyHex));
    }

    private void block(Http.Exchange x, boolean block) {
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "blocker_pin"));
        User other = store.byPin(need(body, "blocked_pin"));
        if (other == me) throw fail(400, "self_block", "You cannot block yourself");
        if (block) {
            store.blocks.add(me.id + ">" + other.id);
        } else {
            store.blocks.remove(me.id + ">" + other.id);
        }
        relay.contactsChanged(me, other);
        x.send(200, obj("status", block ? "blocked" : "unblocked"));
    }

    private void blocked(Http.Exchange x) {
        User me = store.me(x);
        List<Object> list = new ArrayList<>();
        for (String pair : store.blocks) {
            if (!pair.startsWith(me.id + ">")) continue;
            User other = store.users.get(pair.substring(me.id.length() + 1));
            list.add(obj("pin", other.pin, "user_id", other.id, "display_name", other.displayName == null ? "" : other.displayName,
                    "profile_pic_url", other.picUrl));
        }
        x.send(200, obj("contacts", list));
    }

    private void presence(Http.Exchange x) {
        User me = store.me(x);
        String requester = x.query("requester_id");
        if (requester != null && !requester.equalsIgnoreCase(me.id)) throw fail(403, "forbidden", "Not your account");
        User user = store.find(x.param("userId"));
        if (user == null) throw fail(404, "not_found", "Unknown user");
        if (store.blockedEitherWay(me, user)) throw fail(403, "blocked", "Not available");
        boolean shown = user == me || store.areContacts(me, user);
        x.send(200, relay.presence(user, shown));
    }

    /** A report about a chat; kept with the reporter, the peer and the reason, for a person to read. */
    private void report(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        if (store.find(need(body, "peer_id")) == null && !store.groups.containsKey(need(body, "peer_id")))
            throw fail(404, "not_found", "Unknown peer");
        String reason = need(body, "reason");
        if (reason.length() > 1000) throw fail(400, "too_long", "The reason is too long");
        String id = UUID.randomUUID().toString();
        store.reports.put(id, obj("reporter", me.id, "peer", str(body, "peer_id"), "reason", reason,
                "message_id", str(body, "message_id"), "has_screenshot", str(body, "screenshot") != null));
        x.send(200, obj("id", id, "status", "received"));
    }

    /**
     * A report that proves what a message said: the receipt the relay gave its recipient (made with this server's key,
     * for the caller), and the opening of the sender's commitment, which must commit to the reported message and text.
     * Kept under the app's attempt id; sending the same attempt again answers the report already kept.
     */
    private void verifiedReport(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        String attemptId = need(body, "attempt_id"), reason = need(body, "reason"), messageId = need(body, "message_id");
        String text = need(body, "text"), opening = need(body, "opening");
        long revision = body.get("revision").getAsLong();
        if (attemptId.length() > 128) throw fail(400, "invalid_attempt", "The attempt id is too long");
        if (reason.length() > 1000) throw fail(400, "too_long", "The reason is too long");
        JsonObject receipt = relay.openReceipt(need(body, "receipt"));
        if (receipt == null) throw fail(403, "invalid_receipt", "The receipt was not issued by this server");
        if (!me.id.equals(str(receipt, "r"))) throw fail(403, "not_recipient", "Only the message's recipient can report it");
        if (!Store.HEX64.matcher(opening).matches()) throw fail(400, "invalid_opening", "The opening is 64 hex digits");
        byte[] commitment = commitment(Store.unhex(opening), str(receipt, "p"), messageId, revision, receipt.get("e").getAsLong(), text);
        if (!MessageDigest.isEqual(commitment, Store.unhex(str(receipt, "c"))))
            throw fail(422, "commitment_mismatch", "The message does not match what its sender committed to");
        @SuppressWarnings("unchecked")
        Map<String, Object> kept = (Map<String, Object>) store.reports.get("verified/" + attemptId);
        if (kept != null && !kept.get("reporter").equals(me.id)) throw fail(409, "attempt_taken", "This attempt id is taken");
        if (kept == null) {
            kept = obj("id", attemptId, "status", "received", "reporter", me.id, "sender", str(receipt, "s"),
                    "group", str(receipt, "g"), "packet_id", str(receipt, "p"), "message_id", messageId, "revision", revision,
                    "text", text, "reason", reason);
            store.reports.put("verified/" + attemptId, kept);
        }
        x.send(200, obj("id", attemptId, "status", kept.get("status")));
    }

    private void verifiedReportStatus(Http.Exchange x) {
        User me = store.me(x);
        @SuppressWarnings("unchecked")
        Map<String, Object> kept = (Map<String, Object>) store.reports.get("verified/" + x.param("id"));
        if (kept == null || !kept.get("reporter").equals(me.id)) throw fail(404, "not_found", "No such report");
        x.send(200, obj("id", kept.get("id"), "status", kept.get("status")));
    }

    /** The app's report commitment: HMAC-SHA256, keyed with the opening, over the message's header lines and its text. */
    private static byte[] commitment(byte[] opening, String packetId, String messageId, long revision, long expiresAt, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(opening, "HmacSHA256"));
            mac.update(("letstalkh/report/commitment/v1\n" + packetId + "\n" + messageId + "\n" + revision + "\n" + expiresAt + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- groups

    private record Role(Group g, Member m) {}

    private Group group(Http.Exchange x) {
        Group g = store.groups.get(x.param("id"));
        if (g == null) throw fail(404, "not_found", "No such group");
        return g;
    }

    /** The caller's membership, joined or invited; 403 when it has none. */
    private static Role active(Group g, User u) {
        Member m = g.members.get(u.id);
        if (m == null || m.status.equals("removed")) throw fail(403, "not_a_member", "You are not a member of this group");
        return new Role(g, m);
    }

    private static Role joined(Group g, User u) {
        Role r = active(g, u);
        if (!r.m.status.equals("joined")) throw fail(403, "not_joined", "Accept the invitation first");
        return r;
    }

    private static Role admin(Group g, User u) {
        Role r = joined(g, u);
        if (!r.m.role.equals("admin")) throw fail(403, "admin_only", "Only a group admin can do this");
        return r;
    }

    private Member invite(Group g, User user, String role, String status) {
        Member m = g.members.get(user.id);
        if (m == null) {
            m = new Member();
            m.id = store.nextMemberId++;
            m.userId = user.id;
            g.members.put(user.id, m);
        }
        m.role = role;
        m.status = status;
        m.joinedAt = Store.now();
        return m;
    }

    /** The users behind a list of PINs, without the caller, duplicates or accounts blocked either way; 404 for an unknown PIN. */
    List<User> people(User me, JsonObject body, String key) {
        Set<User> result = new LinkedHashSet<>();
        if (body.has(key)) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                User u = store.byPin(e.getAsString());
                if (u != me && !store.blockedEitherWay(me, u)) result.add(u);
            }
        }
        return new ArrayList<>(result);
    }

    private static String name(JsonObject body, String key, String current) {
        String value = str(body, key);
        if (value == null) return current;
        if (value.isBlank() || value.length() > 100) throw fail(400, "invalid_name", "A group name has 1 to 100 characters");
        return value.trim();
    }

    private static String picture(JsonObject body, String current) {
        String pic = str(body, "profile_pic_url");
        if (pic == null) return current;
        if (!pic.isEmpty() && !Media.isMediaUrl(pic)) throw fail(400, "invalid_url", "The photo must be an uploaded media URL");
        return pic;
    }

    private void createGroup(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "creator_pin"));
        Group g = new Group();
        g.id = UUID.randomUUID().toString();
        g.name = name(body, "name", null);
        if (g.name == null) throw fail(400, "invalid_name", "A group needs a name");
        g.description = str(body, "description") == null ? "" : str(body, "description");
        g.picUrl = picture(body, "");
        g.creatorId = me.id;
        List<User> members = people(me, body, "member_pins");
        invite(g, me, "admin", "joined");
        for (User u : members) invite(g, u, "member", "waiting");
        store.groups.put(g.id, g);
        x.send(200, obj("message", "Group created", "group_id", g.id, "group", dto(g)));
    }

    Map<String, Object> dto(Group g) {
        long joined = g.members.values().stream().filter(m -> m.status.equals("joined")).count();
        return obj("id", g.id, "name", g.name, "description", g.description, "profile_pic_url", g.picUrl,
                "creator_pin", store.users.get(g.creatorId).pin, "creator_user_id", g.creatorId, "member_count", (int) joined,
                "created_at", g.createdAt.toString());
    }

    private Map<String, Object> settings(Group g) {
        return obj("group_id", g.id, "allow_screenshot", g.allowScreenshot, "allow_screenshot_video_call", g.allowScreenshotVideoCall,
                "allow_record_call", g.allowRecordCall, "allow_send_messages", g.allowSendMessages,
                "allow_edit_group_settings", g.allowEditSettings, "screenshot_mode", g.screenshotMode);
    }

    private void groupInfo(Http.Exchange x) {
        Group g = group(x);
        active(g, store.me(x));
        List<Object> members = new ArrayList<>();
        for (Member m : g.members.values()) {
            User u = store.users.get(m.userId);
            members.add(obj("id", m.id, "group_id", g.id, "member_pin", u.pin, "member_user_id", u.id,
                    "display_name", u.displayName == null ? "" : u.displayName, "profile_pic_url", u.picUrl == null ? "" : u.picUrl,
                    "role", m.role, "status", m.status, "joined_at", m.joinedAt.toString()));
        }
        x.send(200, obj("group", dto(g), "members", members, "settings", settings(g)));
    }

    private void myGroups(Http.Exchange x) {
        User me = requester(x, "pin");
        List<Object> list = new ArrayList<>();
        for (Group g : store.groups.values()) {
            Member m = g.members.get(me.id);
            if (m != null && !m.status.equals("removed")) list.add(dto(g));
        }
        x.send(200, obj("groups", list, "count", list.size()));
    }

    private void updateGroup(Http.Exchange x) {
        Group g = group(x);
        Role r = joined(g, store.me(x));
        if (!r.m.role.equals("admin") && !g.allowEditSettings) throw fail(403, "admin_only", "Only a group admin can do this");
        JsonObject body = x.json();
        g.name = name(body, "name", g.name);
        String description = str(body, "description");
        if (description != null) {
            if (description.length() > 1000) throw fail(400, "too_long", "The description is too long");
            g.description = description;
        }
        g.picUrl = picture(body, g.picUrl);
        x.send(200, obj("message", "Group updated", "group_id", g.id));
    }

    private void updateSettings(Http.Exchange x) {
        Group g = group(x);
        Role r = joined(g, store.me(x));
        boolean admin = r.m.role.equals("admin");
        if (!admin && !g.allowEditSettings) throw fail(403, "admin_only", "Only a group admin can do this");
        JsonObject body = x.json();
        if (body.has("allow_edit_group_settings") && !admin) throw fail(403, "admin_only", "Only a group admin can do this");
        String mode = str(body, "screenshot_mode");
        if (mode != null && !mode.equals("without_media") && !mode.equals("with_media"))
            throw fail(400, "invalid_mode", "screenshot_mode is without_media or with_media");
        g.allowScreenshot = flag(body, "allow_screenshot", g.allowScreenshot);
        g.allowScreenshotVideoCall = flag(body, "allow_screenshot_video_call", g.allowScreenshotVideoCall);
        g.allowRecordCall = flag(body, "allow_record_call", g.allowRecordCall);
        g.allowSendMessages = flag(body, "allow_send_messages", g.allowSendMessages);
        g.allowEditSettings = flag(body, "allow_edit_group_settings", g.allowEditSettings);
        if (mode != null) g.screenshotMode = mode;
        x.send(200, obj("message", "Settings updated", "group_id", g.id));
    }

    private static boolean flag(JsonObject body, String key, boolean current) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? current : e.getAsBoolean();
    }

    private void exitGroup(Http.Exchange x) {
        Group g = group(x);
        User me = requester(x, "pin");
        Role r = active(g, me);
        r.m.status = "removed";
        if (r.m.role.equals("admin")) {
            r.m.role = "member";
            boolean adminLeft = g.members.values().stream().anyMatch(m -> m.status.equals("joined") && m.role.equals("admin"));
            if (!adminLeft) g.members.values().stream().filter(m -> m.status.equals("joined")).findFirst()
                    .ifPresent(m -> m.role = "admin");
        }
        x.send(200, obj("message", "You left the group", "group_id", g.id));
    }

    private void changeAdmin(Http.Exchange x) {
        Group g = group(x);
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "current_pin"));
        Role r = admin(g, me);
        Member next = g.members.get(store.byPin(need(body, "new_admin_pin")).id);
        if (next == null || !next.status.equals("joined")) throw fail(400, "not_joined", "The new admin must be a joined member");
        next.role = "admin";
        if (next != r.m) r.m.role = "member";
        x.send(200, obj("message", "Admin changed", "group_id", g.id));
    }

    private void addMembers(Http.Exchange x) {
        Group g = group(x);
        User me = store.me(x);
        admin(g, me);
        int added = 0;
        for (User u : people(me, x.json(), "member_pins")) {
            Member m = g.members.get(u.id);
            if (m != null && !m.status.equals("removed")) continue;
            invite(g, u, "member", "waiting");
            added++;
        }
        x.send(200, obj("message", added + " member(s) invited", "group_id", g.id));
    }

    private void removeMember(Http.Exchange x) {
        Group g = group(x);
        User me = store.me(x);
        admin(g, me);
        User target = store.byPin(x.param("pin"));
        if (target == me) throw fail(400, "use_exit", "Leave the group instead");
        Member m = g.members.get(target.id);
        if (m == null || m.status.equals("removed")) throw fail(404, "not_found", "Not a member");
        m.status = "removed";
        m.role = "member";
        relay.groupNotice(target, "GROUP_MEMBER_REMOVED", g, target);
        x.send(200, obj("message", "Member removed", "group_id", g.id));
    }

    private void setRole(Http.Exchange x) {
        Group g = group(x);
        User me = store.me(x);
        admin(g, me);
        String role = need(x.json(), "role");
        if (!role.equals("admin") && !role.equals("member")) throw fail(400, "invalid_role", "role is admin or member");
        Member m = g.members.get(store.byPin(x.param("pin")).id);
        if (m == null || !m.status.equals("joined")) throw fail(404, "not_found", "Not a joined member");
        long admins = g.members.values().stream().filter(o -> o.status.equals("joined") && o.role.equals("admin")).count();
        if (role.equals("member") && m.role.equals("admin") && admins == 1)
            throw fail(409, "last_admin", "A group needs at least one admin");
        m.role = role;
        x.send(200, obj("message", "Role changed", "group_id", g.id));
    }

    /** Makes a user a joined member (an invited one, or one a community lets in) and tells the other joined members. */
    void join(Group g, User user) {
        Member joined = invite(g, user, "member", "joined");
        for (Member m : g.members.values()) {
            if (m != joined && m.status.equals("joined")) relay.groupNotice(store.users.get(m.userId), "GROUP_MEMBER_JOINED", g, user);
        }
    }

    private void respondToInvite(Http.Exchange x) {
        Group g = group(x);
        User me = store.me(x);
        JsonObject body = x.json();
        Store.requireSelf(me, need(body, "member_pin"));
        Role r = active(g, me);
        if (!r.m.status.equals("waiting")) throw fail(409, "not_invited", "There is no pending invitation");
        switch (need(body, "action")) {
            case "accept" -> join(g, me);
            case "reject", "decline" -> r.m.status = "removed";
            default -> throw fail(400, "invalid_action", "action is accept or reject");
        }
        x.send(200, obj("message", "Invitation " + (r.m.status.equals("joined") ? "accepted" : "declined"), "group_id", g.id));
    }
}
