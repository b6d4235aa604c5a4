// Stand-in for the IM cloud (Hyphenate / Easemob) that the com.hyphenate stand-in client talks to:
// the /im/ part of stubs/server. Accounts are the back end's users with the same password (the IM
// username is the userId); contacts are the back end's friendships. In memory: sessions, per-user
// event queues (messages, contact and group events, fetched by polling), message history,
// conversations with unread counts, friend invitations, groups and sent files.
// Every answer is {code, msg, data}; code "0" is success, other codes are Hyphenate error codes.
// Calls (form or query fields; the session token from login goes in the `im-token` header or `token`):
// login(username, password) logout poll send(to, chatType chat|group, type txt|img|voice|loc, body json, ext json)
// file(name, data base64) conversations history(id, before, size) read(id) conversation/delete(id) contacts
// invite(to, reason) group/create(name, desc, members a,b, reason, maxUsers, ext) group/get(groupId)
// group/joined(page, size) group/members(groupId, cursor, size) group/add(groupId, members) group/rename(groupId, name)
// group/leave(groupId) group/destroy(groupId); files are served at /im/files/ID/NAME.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.Api.map;

/**
 * Serves every /im/ call through handle, which strips the prefix and serves files/ paths as raw
 * bytes. Any other path gets route's result, or the code and message of an Api.Fail, wrapped in a
 * JSON body sent with HTTP 200, while other runtime errors give a bare 500. Except for login and
 * file downloads, each call first resolves the session token to a user through me, which reports a
 * token replaced by a later login once and then treats it as not logged in. Sending stores the
 * message under a per-pair or per-group key, opens conversations on both sides, and raises the
 * receivers' unread counts and adds to their event queues. Changes to the shared maps happen in
 * blocks or methods synchronized on this instance.
 */
final class ImService implements HttpHandler, StubServer.FriendListener {
    static final class Msg { String msgId, from, to, chatType, type; long time; JsonObject body, ext; }
    static final class Group { String groupId, name, desc, owner, ext; int maxUsers; LinkedHashSet<String> members = new LinkedHashSet<>(); }
    /** One user's view of a conversation; messages before `since` were deleted by that user. */
    static final class Conv { String id, key; boolean group; int unread; long since; }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final StubServer server;
    private final Map<String, String> sessions = new HashMap<>(), current = new HashMap<>(), kicked = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> queues = new HashMap<>();
    private final Map<String, List<Msg>> history = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Conv>> convs = new HashMap<>();
    private final Map<String, String> invitations = new LinkedHashMap<>(); // from>to -> reason
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq = 100000;

    ImService(StubServer server) { this.server = server; }

    static void register(StubServer s) {
        ImService im = new ImService(s);
        s.addHandler("/im/", im);
        s.addFriendListener(im);
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/im/+", "").replaceAll("/+$", "");
            if (path.startsWith("files/")) { file(ex, path.split("/")[1]); return; }
            Req r = new Req(ex);
            Map<String, Object> out = new LinkedHashMap<>();
            try {
                out.put("data", route(path, r));
                out.put("code", "0"); out.put("msg", "ok");
            } catch (Api.Fail f) {
                out.put("code", f.code); out.put("msg", f.getMessage());
            }
            byte[] b = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Req r) {
        if (path.equals("login")) return login(Api.need(r, "username", "用户名为空"), r.str("password"));
        String me = me(r);
        switch (path) {
            case "logout": synchronized (this) { sessions.remove(token(r)); current.remove(me); } return null;
            case "poll": synchronized (this) { List<Map<String, Object>> q = queue(me); List<Map<String, Object>> out = new ArrayList<>(q); q.clear(); return out; }
            case "send": return send(me, r);
            case "file": return upload(Api.need(r, "name", "文件名为空"), Api.need(r, "data", "文件为空"));
            case "conversations": return conversations(me);
            case "history": return history(me, Api.need(r, "id", "会话为空"), r.str("before"), r.intValue("size", 20));
            case "read": synchronized (this) { Conv c = convsOf(me).get(r.str("id")); if (c != null) c.unread = 0; } return null;
            case "conversation/delete": synchronized (this) { convsOf(me).remove(r.str("id")); } return null;
            case "contacts": return server.friendIds(me);
            case "invite": return invite(me, Api.need(r, "to", "用户名为空"), r.str("reason"));
            case "group/create": return createGroup(me, r);
            case "group/get": synchronized (this) { return view(group(r)); }
            case "group/joined": return joined(me, r.intValue("page", 1), r.intValue("size", 0));
            case "group/members": return members(group(r), r.intValue("cursor", 0), r.intValue("size", 20));
            case "group/add": return addMembers(me, r);
            case "group/rename": return rename(me, r);
            case "group/leave": return leave(me, r);
            case "group/destroy": return destroy(me, r);
            default: throw new Api.Fail("404", "no such IM call: " + path);
        }
    }

    // ---- sessions ----
    private Object login(String user, String password) {
        String userId = server.checkPassword(user, password);
        if (userId == null) throw new Api.Fail(server.user(user) == null ? "204" : "102", server.user(user) == null ? "用户不存在" : "密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            String old = current.put(userId, token);
            if (old != null && sessions.remove(old) != null) kicked.put(old, userId);
            sessions.put(token, userId);
        }
        return map("token", token, "user", userId);
    }

    private static String token(Req r) { String t = r.header("im-token"); return t != null ? t : r.str("token"); }

    private synchronized String me(Req r) {
        String t = token(r), id = t == null ? null : sessions.get(t);
        if (id != null) return id;
        if (t != null && kicked.remove(t) != null) throw new Api.Fail("206", "账号在其他设备登录");
        throw new Api.Fail("201", "未登录");
    }

    private List<Map<String, Object>> queue(String user) { return queues.computeIfAbsent(user, k -> new ArrayList<>()); }

    private void event(String user, Object... kv) { queue(user).add(map(kv)); }

    // ---- messages and conversations ----
    private Object send(String me, Req r) {
        Msg m = new Msg();
        m.msgId = r.has("msgId") ? r.str("msgId") : UUID.randomUUID().toString();
        m.from = me; m.to = Api.need(r, "to", "接收方为空"); m.chatType = "group".equals(r.str("chatType")) ? "group" : "chat";
        m.type = Api.need(r, "type", "消息类型为空");
        m.body = JsonParser.parseString(r.has("body") ? r.str("body") : "{}").getAsJsonObject();
        m.ext = JsonParser.parseString(r.has("ext") ? r.str("ext") : "{}").getAsJsonObject();
        boolean group = m.chatType.equals("group");
        if (!group && server.user(m.to) == null) throw new Api.Fail("204", "用户不存在");
        synchronized (this) {
            m.time = System.currentTimeMillis();
            List<String> to = new ArrayList<>();
            if (group) {
                Group g = groups.get(m.to);
                if (g == null) throw new Api.Fail("605", "群组不存在");
                if (!g.members.contains(me)) throw new Api.Fail("602", "不在群组中");
                for (String u : g.members) if (!u.equals(me)) to.add(u);
            } else if (!m.to.equals(me)) to.add(m.to);
            String key = group ? "g:" + m.to : me.compareTo(m.to) < 0 ? me + "|" + m.to : m.to + "|" + me;
            history.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            conv(me, m.to, key, group, m.time);
            for (String u : to) {
                conv(u, group ? m.to : me, key, group, m.time).unread++;
                event(u, "kind", "msg", "msg", m);
            }
            return map("msgId", m.msgId, "time", m.time);
        }
    }

    private LinkedHashMap<String, Conv> convsOf(String user) { return convs.computeIfAbsent(user, k -> new LinkedHashMap<>()); }

    private Conv conv(String user, String id, String key, boolean group, long since) {
        Conv c = convsOf(user).get(id);
        if (c == null) {
            c = new Conv(); c.id = id; c.key = key; c.group = group; c.since = since;
            convsOf(user).put(id, c);
        }
        return c;
    }

    private List<Msg> visible(Conv c) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : history.getOrDefault(c.key, new ArrayList<>())) if (m.time >= c.since) out.add(m);
        return out;
    }

    private synchronized Object conversations(String me) {
        List<Object> out = new ArrayList<>();
        for (Conv c : convsOf(me).values()) {
            List<Msg> all = visible(c);
            out.add(map("id", c.id, "group", c.group, "unread", c.unread, "total", all.size(),
                    "messages", all.subList(Math.max(0, all.size() - 20), all.size())));
        }
        return out;
    }

    private synchronized Object history(String me, String id, String before, int size) {
        Conv c = convsOf(me).get(id);
        if (c == null) return new ArrayList<>();
        List<Msg> all = visible(c);
        int end = all.size();
        for (int i = 0; before != null && i < all.size(); i++) if (all.get(i).msgId.equals(before)) end = i;
        return new ArrayList<>(all.subList(Math.max(0, end - Math.max(1, size)), end));
    }

    private Object upload(String name, String data) {
        byte[] bytes = Base64.getDecoder().decode(data);
        String id;
        synchronized (this) { id = "f" + (++seq); files.put(id, bytes); }
        try { return map("url", server.baseUrl() + "/im/files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    private void file(HttpExchange ex, String id) throws IOException {
        byte[] b;
        synchronized (this) { b = files.get(id); }
        if (b == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); } finally { ex.close(); }
    }

    // ---- contacts (the back end's friendships) and invitations ----
    private Object invite(String me, String to, String reason) {
        StubServer.UserView u = server.user(to);
        if (u == null) throw new Api.Fail("204", "用户不存在");
        if (u.userId.equals(me)) throw new Api.Fail("1", "不能添加自己哦");
        if (server.areFriends(me, u.userId)) throw new Api.Fail("1", "对方已经是您的好友");
        synchronized (this) {
            invitations.put(me + ">" + u.userId, reason == null ? "" : reason);
            event(u.userId, "kind", "contact", "event", "invited", "user", me, "reason", reason == null ? "" : reason);
        }
        return null;
    }

    /** From the back end: a is the user who agreed (or removed), b the other one. Runs under the back end's lock. */
    @Override public synchronized void changed(String a, String b, boolean nowFriends) {
        if (nowFriends) {
            event(a, "kind", "contact", "event", "added", "user", b);
            event(b, "kind", "contact", "event", "added", "user", a);
            if (invitations.remove(b + ">" + a) != null) event(b, "kind", "contact", "event", "accepted", "user", a);
            invitations.remove(a + ">" + b);
        } else {
            event(b, "kind", "contact", "event", "deleted", "user", a);
        }
    }

    // ---- groups ----
    private synchronized Group group(Req r) {
        Group g = groups.get(r.str("groupId"));
        if (g == null) throw new Api.Fail("605", "群组不存在");
        return g;
    }

    private static Map<String, Object> view(Group g) {
        List<String> members = new ArrayList<>(g.members);
        members.remove(g.owner);
        return map("groupId", g.groupId, "groupName", g.name, "description", g.desc, "owner", g.owner,
                "members", members, "memberCount", g.members.size(), "extension", g.ext, "maxUsers", g.maxUsers);
    }

    private List<String> users(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv == null ? new String[0] : csv.split(",")) {
            if (s.trim().isEmpty()) continue;
            StubServer.UserView u = server.user(s.trim());
            if (u == null) throw new Api.Fail("204", "用户不存在: " + s.trim());
            out.add(u.userId);
        }
        return out;
    }

    private Object createGroup(String me, Req r) {
        List<String> invited = users(r.str("members"));
        synchronized (this) {
            Group g = new Group();
            g.groupId = String.valueOf(++seq) + (System.currentTimeMillis() % 100000);
            g.name = Api.need(r, "name", "群名称为空"); g.desc = r.str("desc"); g.owner = me; g.ext = r.str("ext");
            g.maxUsers = r.intValue("maxUsers", 200);
            g.members.add(me);
            g.members.addAll(invited);
            if (g.members.size() > g.maxUsers) throw new Api.Fail("604", "群成员已满");
            groups.put(g.groupId, g);
            for (String u : g.members) if (!u.equals(me)) event(u, "kind", "group", "event", "autoAccept", "groupId", g.groupId, "user", me, "reason", r.str("reason"));
            return view(g);
        }
    }

    private synchronized Object joined(String me, int page, int size) {
        List<Object> mine = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(me)) mine.add(view(g));
        if (size <= 0) return mine;
        int from = Math.min(mine.size(), Math.max(0, page - 1) * size);
        return mine.subList(from, Math.min(mine.size(), from + size));
    }

    private synchronized Object members(Group g, int cursor, int size) {
        List<String> members = new ArrayList<>(g.members);
        members.remove(g.owner);
        int from = Math.min(members.size(), Math.max(0, cursor)), to = Math.min(members.size(), from + Math.max(1, size));
        return map("cursor", to < members.size() ? String.valueOf(to) : "", "data", members.subList(from, to));
    }

    private Object addMembers(String me, Req r) {
        List<String> added = users(r.str("members"));
        synchronized (this) {
            Group g = group(r);
            if (!g.members.contains(me)) throw new Api.Fail("603", "没有权限");
            for (String u : added) {
                if (g.members.contains(u)) continue;
                if (g.members.size() >= g.maxUsers) throw new Api.Fail("604", "群成员已满");
                for (String old : g.members) event(old, "kind", "group", "event", "memberJoined", "groupId", g.groupId, "user", u);
                g.members.add(u);
                event(u, "kind", "group", "event", "autoAccept", "groupId", g.groupId, "user", me, "reason", "");
            }
            return null;
        }
    }

    private synchronized Object rename(String me, Req r) {
        Group g = group(r);
        if (!g.owner.equals(me)) throw new Api.Fail("603", "只有群主可以修改群名称");
        g.name = Api.need(r, "name", "群名称为空");
        return null;
    }

    private synchronized Object leave(String me, Req r) {
        Group g = group(r);
        if (!g.members.contains(me)) throw new Api.Fail("602", "不在群组中");
        if (g.owner.equals(me)) throw new Api.Fail("603", "群主不能退出群组，请解散该群");
        g.members.remove(me);
        for (String u : g.members) event(u, "kind", "group", "event", "memberExited", "groupId", g.groupId, "user", me);
        return null;
    }

    private synchronized Object destroy(String me, Req r) {
        Group g = group(r);
        if (!g.owner.equals(me)) throw new Api.Fail("603", "只有群主可以解散群组");
        groups.remove(g.groupId);
        for (String u : g.members) if (!u.equals(me)) event(u, "kind", "group", "event", "destroyed", "groupId", g.groupId, "name", g.name);
        return null;
    }
}
