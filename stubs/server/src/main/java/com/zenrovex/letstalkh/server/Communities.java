package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.Exchange.need;
import static com.zenrovex.letstalkh.server.Http.Exchange.str;
import static com.zenrovex.letstalkh.server.Http.fail;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.google.gson.JsonObject;
import com.zenrovex.letstalkh.server.Store.Community;
import com.zenrovex.letstalkh.server.Store.Group;
import com.zenrovex.letstalkh.server.Store.Member;
import com.zenrovex.letstalkh.server.Store.User;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Communities: members with the roles and invitations of groups (admin or member; waiting, joined or removed), and
 * groups linked by an admin who also runs the group. A joined member of the community may join any linked group.
 */
final class Communities {
    private final Store store;
    private final Social social;

    Communities(Store store, Social social) {
        this.store = store;
        this.social = social;
    }

    void routes(Http http) {
        http.on("GET", "/api/v1/communities", this::list);
        http.on("POST", "/api/v1/communities", this::create);
        http.on("GET", "/api/v1/communities/{id}", this::details);
        http.on("PUT", "/api/v1/communities/{id}", this::update);
        http.on("DELETE", "/api/v1/communities/{id}", this::delete);
        http.on("GET", "/api/v1/communities/{id}/eligible-groups", this::eligibleGroups);
        http.on("POST", "/api/v1/communities/{id}/groups", this::link);
        http.on("DELETE", "/api/v1/communities/{id}/groups/{group}", this::unlink);
        http.on("POST", "/api/v1/communities/{id}/groups/{group}/join", this::joinGroup);
        http.on("POST", "/api/v1/communities/{id}/members", this::invite);
        http.on("DELETE", "/api/v1/communities/{id}/members/{pin}", this::remove);
        http.on("PUT", "/api/v1/communities/{id}/members/{pin}/role", this::setRole);
        http.on("POST", "/api/v1/communities/{id}/respond", this::respond);
    }

    // ---- who may do what

    private Community community(Http.Exchange x) {
        Community c = store.communities.get(x.param("id"));
        if (c == null) throw fail(404, "not_found", "No such community");
        return c;
    }

    /** The caller's membership, joined or invited; 403 when it has none. */
    private static Member active(Community c, User u) {
        Member m = c.members.get(u.id);
        if (m == null || m.status.equals("removed")) throw fail(403, "not_a_member", "You are not a member of this community");
        return m;
    }

    private static Member joined(Community c, User u) {
        Member m = active(c, u);
        if (!m.status.equals("joined")) throw fail(403, "not_joined", "Accept the invitation first");
        return m;
    }

    private static Member admin(Community c, User u) {
        Member m = joined(c, u);
        if (!m.role.equals("admin")) throw fail(403, "admin_only", "Only a community admin can do this");
        return m;
    }

    private Member invite(Community c, User user, String role, String status) {
        Member m = c.members.computeIfAbsent(user.id, k -> new Member());
        if (m.userId == null) {
            m.id = store.nextMemberId++;
            m.userId = user.id;
        }
        m.role = role;
        m.status = status;
        m.joinedAt = Store.now();
        return m;
    }

    /** Whether a group is linked to any community. */
    private boolean linked(Group g) {
        return store.communities.values().stream().anyMatch(c -> c.groupIds.contains(g.id));
    }

    // ---- calls

    private static Map<String, Object> dto(Community c) {
        return obj("id", c.id, "name", c.name, "description", c.description);
    }

    private void list(Http.Exchange x) {
        User me = store.me(x);
        List<Object> list = new ArrayList<>();
        for (Community c : store.communities.values()) {
            Member m = c.members.get(me.id);
            if (m != null && !m.status.equals("removed")) list.add(dto(c));
        }
        x.send(200, obj("communities", list));
    }

    private void details(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        active(c, me);
        List<Object> members = new ArrayList<>();
        for (Member m : c.members.values()) {
            if (!m.status.equals("removed"))
                members.add(obj("user_id", m.userId, "pin", store.users.get(m.userId).pin, "role", m.role, "status", m.status));
        }
        List<Object> groups = new ArrayList<>();
        for (String id : c.groupIds) {
            Group g = store.groups.get(id);
            Member mine = g.members.get(me.id);
            long count = g.members.values().stream().filter(m -> m.status.equals("joined")).count();
            groups.add(obj("id", g.id, "name", g.name, "member_count", (int) count,
                    "joined", mine != null && mine.status.equals("joined")));
        }
        x.send(200, obj("community", dto(c), "members", members, "groups", groups));
    }

    private static void edit(Community c, JsonObject body) {
        String name = need(body, "name").trim();
        if (name.length() > 64) throw fail(400, "invalid_name", "A community name has 1 to 64 characters");
        String description = str(body, "description") == null ? "" : str(body, "description");
        if (description.length() > 500) throw fail(400, "too_long", "The description is too long");
        c.name = name;
        c.description = description;
    }

    private void create(Http.Exchange x) {
        User me = store.me(x);
        JsonObject body = x.json();
        Community c = new Community();
        c.id = UUID.randomUUID().toString();
        edit(c, body);
        c.creatorId = me.id;
        List<User> members = social.people(me, body, "member_pins");
        invite(c, me, "admin", "joined");
        for (User u : members) invite(c, u, "member", "waiting");
        store.communities.put(c.id, c);
        x.send(200, dto(c));
    }

    private void update(Http.Exchange x) {
        Community c = community(x);
        admin(c, store.me(x));
        edit(c, x.json());
        x.send(200, obj("message", "Community updated"));
    }

    private void delete(Http.Exchange x) {
        Community c = community(x);
        admin(c, store.me(x));
        store.communities.remove(c.id); // its groups stay, unlinked
        x.send(200, obj("message", "Community deleted"));
    }

    /** The caller's groups it could link: joined as admin, and linked to no community yet. */
    private void eligibleGroups(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        admin(c, me);
        List<Object> list = new ArrayList<>();
        for (Group g : store.groups.values()) {
            Member m = g.members.get(me.id);
            if (m != null && m.status.equals("joined") && m.role.equals("admin") && !linked(g)) list.add(social.dto(g));
        }
        x.send(200, obj("groups", list, "count", list.size()));
    }

    private void link(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        admin(c, me);
        Group g = store.groups.get(need(x.json(), "group_id"));
        if (g == null) throw fail(404, "not_found", "No such group");
        Member m = g.members.get(me.id);
        if (m == null || !m.status.equals("joined") || !m.role.equals("admin"))
            throw fail(403, "admin_only", "Only an admin of the group can link it");
        if (linked(g)) throw fail(409, "already_linked", "The group is already in a community");
        c.groupIds.add(g.id);
        x.send(200, obj("message", "Group linked", "group_id", g.id));
    }

    private void unlink(Http.Exchange x) {
        Community c = community(x);
        admin(c, store.me(x));
        if (!c.groupIds.remove(x.param("group"))) throw fail(404, "not_found", "The group is not in this community");
        x.send(200, obj("message", "Group unlinked", "group_id", x.param("group")));
    }

    private void joinGroup(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        joined(c, me);
        if (!c.groupIds.contains(x.param("group"))) throw fail(404, "not_found", "The group is not in this community");
        Group g = store.groups.get(x.param("group"));
        Member m = g.members.get(me.id);
        if (m == null || !m.status.equals("joined")) social.join(g, me);
        x.send(200, obj("message", "Joined the group", "group_id", g.id));
    }

    private void invite(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        admin(c, me);
        int added = 0;
        for (User u : social.people(me, x.json(), "member_pins")) {
            Member m = c.members.get(u.id);
            if (m != null && !m.status.equals("removed")) continue;
            invite(c, u, "member", "waiting");
            added++;
        }
        x.send(200, obj("message", added + " member(s) invited"));
    }

    /** Removes a member (admins only), or, for the caller's own PIN, leaves; the last admin to leave hands over. */
    private void remove(Http.Exchange x) {
        Community c = community(x);
        User me = store.me(x);
        User target = store.byPin(x.param("pin"));
        if (target != me) admin(c, me);
        Member m = c.members.get(target.id);
        if (m == null || m.status.equals("removed")) throw fail(404, "not_found", "Not a member");
        m.status = "removed";
        if (m.role.equals("admin")) {
            m.role = "member";
            boolean adminLeft = c.members.values().stream().anyMatch(o -> o.status.equals("joined") && o.role.equals("admin"));
            if (!adminLeft) c.members.values().stream().filter(o -> o.status.equals("joined")).findFirst()
                    .ifPresent(o -> o.role = "admin");
        }
        x.send(200, obj("message", target == me ? "You left the community" : "Member removed"));
    }

    private void setRole(Http.Exchange x) {
        Community c = community(x);
        admin(c, store.me(x));
        String role = need(x.json(), "role");
        if (!role.equals("admin") && !role.equals("member")) throw fail(400, "invalid_role", "role is admin or member");
        Member m = c.members.get(store.byPin(x.param("pin")).id);
        if (m == null || !m.status.equals("joined")) throw fail(404, "not_found", "Not a joined member");
        long admins = c.members.values().stream().filter(o -> o.status.equals("joined") && o.role.equals("admin")).count();
        if (role.equals("member") && m.role.equals("admin") && admins == 1)
            throw fail(409, "last_admin", "A community needs at least one admin");
        m.role = role;
        x.send(200, obj("message", "Role changed"));
    }

    private void respond(Http.Exchange x) {
        Community c = community(x);
        Member m = active(c, store.me(x));
        if (!m.status.equals("waiting")) throw fail(409, "not_invited", "There is no pending invitation");
        boolean accept = x.json().get("accept").getAsBoolean();
        m.status = accept ? "joined" : "removed";
        m.joinedAt = Store.now();
        x.send(200, obj("message", accept ? "Invitation accepted" : "Invitation declined"));
    }
}
