// Stand-in for the app's back end (stubs/server): the account and social handlers. SMS codes,
// register, login (token), profile, password and phone changes, friends, the friend circle (posts,
// likes, replies), messages and read flags, timetable, feedback and file uploads.
package stubserver;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stubserver.Api.*;

final class AccountApi {
    private AccountApi() {}

    static String mobile(Req r) {
        String m = need(r, "mobile", "\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
        if (!m.matches("1\\d{10}")) throw fail("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801");
        return m;
    }

    static void register(Map<String, Route> routes, State s) {
        // ---- codes, register, login, passwords ----
        routes.put("app/user/getcode", r -> {
            String m = mobile(r);
            if (s.byMobile(m) != null) throw fail("\u8be5\u624b\u673a\u53f7\u5df2\u6ce8\u518c");
            s.sendCode("register", m);
            return map("mobile", m);
        });
        routes.put("app/user/getcodebychangepwd", r -> {
            String m = mobile(r);
            if (s.byMobile(m) == null) throw fail("\u8be5\u624b\u673a\u53f7\u672a\u6ce8\u518c");
            s.sendCode("pwd", m);
            return map("mobile", m);
        });
        routes.put("app/user/getcodebychangemobile", r -> {
            me(s, r);
            String m = mobile(r);
            if (s.byMobile(m) != null) throw fail("\u8be5\u624b\u673a\u53f7\u5df2\u88ab\u7ed1\u5b9a");
            s.sendCode("mobile", m);
            return map("mobile", m);
        });
        routes.put("app/user/register", r -> {
            String m = mobile(r), pwd = need(r, "password", "\u8bf7\u8f93\u5165\u767b\u5f55\u5bc6\u7801");
            if (s.byMobile(m) != null) throw fail("\u8be5\u624b\u673a\u53f7\u5df2\u6ce8\u518c");
            s.useCode("register", m, need(r, "code", "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801"));
            State.User u = s.register(m, pwd);
            return map("userId", u.userId);
        });
        routes.put("app/user/login", r -> {
            String m = need(r, "mobile", "\u8bf7\u8f93\u5165\u624b\u673a\u53f7"), pwd = need(r, "password", "\u8bf7\u8f93\u5165\u767b\u5f55\u5bc6\u7801");
            State.User u = s.byMobile(m);
            if (u == null) throw fail("\u7528\u6237\u4e0d\u5b58\u5728");
            if (!u.password.equals(pwd)) throw fail("\u767b\u5f55\u5bc6\u7801\u9519\u8bef");
            return user(s, u, null, true, s.login(u));
        });
        routes.put("app/user/updateuserpwd", r -> {
            String m = mobile(r), pwd = need(r, "password", "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801"), confirm = need(r, "confirmPwd", "\u8bf7\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801");
            State.User u = s.byMobile(m);
            if (u == null) throw fail("\u8be5\u624b\u673a\u53f7\u672a\u6ce8\u518c");
            if (!pwd.equals(confirm)) throw fail("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4");
            s.useCode("pwd", m, need(r, "code", "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801"));
            u.password = pwd;
            return map("userId", u.userId);
        });
        routes.put("app/user/updatebindmobile", r -> {
            State.User u = me(s, r);
            String m = mobile(r);
            if (s.byMobile(m) != null) throw fail("\u8be5\u624b\u673a\u53f7\u5df2\u88ab\u7ed1\u5b9a");
            s.useCode("mobile", m, need(r, "code", "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801"));
            u.mobile = m;
            return map("mobile", u.mobile);
        });

        // ---- profile ----
        routes.put("app/user/getuserinfo", r -> user(s, me(s, r), null, false, null));
        routes.put("app/user/finduserbymobile", r -> found(s, r, s.byMobile(r.str("mobile"))));
        routes.put("app/user/finduserbyhuanxinid", r -> found(s, r, r.str("huanxinId") == null ? null : s.users.get(r.str("huanxinId"))));
        routes.put("app/user/updateuserinfo", r -> {
            State.User u = me(s, r);
            boolean any = false;
            if (r.str("avatar") != null) { u.avatar = need(r, "avatar", "\u5934\u50cf\u5730\u5740\u4e3a\u7a7a"); any = true; }
            if (r.str("username") != null) { u.username = need(r, "username", "\u8bf7\u8f93\u5165\u60a8\u7684\u6635\u79f0"); any = true; }
            if (r.str("sex") != null) {
                int sex = r.intValue("sex", 2);
                if (sex < 0 || sex > 2) throw fail("\u6027\u522b\u53d6\u503c\u9519\u8bef");
                u.sex = sex; any = true;
            }
            if (r.str("birthDate") != null) {
                String b = need(r, "birthDate", "\u8bf7\u9009\u62e9\u751f\u65e5");
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd"); f.setLenient(false);
                    if (f.parse(b.substring(0, Math.min(10, b.length()))).getTime() > System.currentTimeMillis()) throw fail("\u751f\u65e5\u4e0d\u80fd\u665a\u4e8e\u4eca\u5929");
                } catch (ParseException e) { throw fail("\u751f\u65e5\u683c\u5f0f\u5e94\u4e3a yyyy-MM-dd"); }
                u.birthDate = b.substring(0, 10) + " 00:00:00"; any = true;
            }
            if (!any) throw fail("\u6ca1\u6709\u8981\u4fee\u6539\u7684\u5185\u5bb9");
            return user(s, u, null, false, null);
        });

        // ---- friends ----
        routes.put("app/friend/listfriends", r -> {
            State.User u = me(s, r);
            int want = r.intValue("type", 0);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Integer> e : s.friends.getOrDefault(u.userId, new TreeMap<>()).entrySet()) {
                State.User f = s.users.get(e.getKey());
                if (f == null || (want != 0 && e.getValue() != want)) continue;
                Map<String, Object> row = person(s, f);
                row.put("type", e.getValue());
                out.add(row);
            }
            return out;
        });
        routes.put("app/friend/agreefriendapply", r -> {
            State.User u = me(s, r);
            State.User other = s.users.get(need(r, "huanxinId", "\u7f3a\u5c11\u5bf9\u65b9\u8d26\u53f7"));
            if (other == null) throw fail("\u7528\u6237\u4e0d\u5b58\u5728");
            if (other == u) throw fail("\u4e0d\u80fd\u6dfb\u52a0\u81ea\u5df1\u54e6");
            s.befriend(u.userId, other.userId);
            return map("userId", other.userId, "isFriend", true);
        });
        routes.put("app/friend/removefrienapply", r -> {
            State.User u = me(s, r);
            String f = need(r, "friendId", "\u7f3a\u5c11\u597d\u53cb");
            if (!s.isFriend(u.userId, f)) throw fail("\u5bf9\u65b9\u4e0d\u662f\u60a8\u7684\u597d\u53cb");
            s.unfriend(u.userId, f);
            return map("userId", f, "isFriend", false);
        });
        routes.put("app/friend/updatefriendtype", r -> {
            State.User u = me(s, r);
            String f = need(r, "userId", "\u7f3a\u5c11\u597d\u53cb");
            int type = r.intValue("type", -1);
            if (type < 0 || type > 2) throw fail("\u5206\u7c7b\u53d6\u503c\u9519\u8bef");
            if (!s.isFriend(u.userId, f)) throw fail("\u5bf9\u65b9\u4e0d\u662f\u60a8\u7684\u597d\u53cb");
            s.friends.get(u.userId).put(f, type);
            return map("userId", f, "type", type);
        });

        // ---- friend circle ----
        routes.put("app/circle/getcirclebyuser", r -> {
            State.User u = me(s, r);
            int type = r.intValue("type", 0);
            List<Object> rows = new ArrayList<>();
            for (State.Circle c : newestFirst(s.seed.circles))
                if ((type == 0 || c.type == type) && s.visible(c, u.userId)) rows.add(circle(s, c, u.userId));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/user/catuserdata", r -> {
            State.User u = me(s, r);
            String who = r.str("userId") == null || "0".equals(r.str("userId")) ? u.userId : r.str("userId");
            if (!s.users.containsKey(who)) throw fail("\u7528\u6237\u4e0d\u5b58\u5728");
            int type = r.intValue("type", 0);
            List<Object> rows = new ArrayList<>();
            for (State.Circle c : newestFirst(s.seed.circles))
                if (c.userId.equals(who) && (type == 0 || c.type == type) && s.visible(c, u.userId)) rows.add(circle(s, c, u.userId));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/circle/circlelike", r -> { State.User u = me(s, r); State.Circle c = post(s, r, u); c.likes.add(u.userId); return map("circleId", c.circleId, "likeSize", c.likes.size(), "like", true); });
        routes.put("app/circle/recalllike", r -> { State.User u = me(s, r); State.Circle c = post(s, r, u); c.likes.remove(u.userId); return map("circleId", c.circleId, "likeSize", c.likes.size(), "like", false); });
        routes.put("app/circle/removecircle", r -> {
            State.User u = me(s, r);
            State.Circle c = post(s, r, u);
            if (!c.userId.equals(u.userId)) throw fail("\u53ea\u80fd\u5220\u9664\u81ea\u5df1\u7684\u52a8\u6001");
            s.seed.circles.remove(c);
            return map("circleId", c.circleId);
        });
        routes.put("app/circle/updatecircleimage", r -> { State.User u = me(s, r); u.bgImage = need(r, "bgImage", "\u7f3a\u5c11\u5c01\u9762\u5730\u5740"); return map("bgImage", s.url(u.bgImage)); });
        routes.put("app/circle/replycircle", r -> {
            State.User u = me(s, r);
            State.Circle c = post(s, r, u);
            State.Reply x = new State.Reply();
            x.content = need(r, "content", "\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9");
            State.Reply to = null;
            if (r.has("answerId")) {
                int aid = r.intValue("answerId", -1);
                for (State.Reply y : c.replies) if (y.ansId == aid) to = y;
                if (to == null) throw fail("\u56de\u590d\u7684\u8bc4\u8bba\u4e0d\u5b58\u5728");
            }
            x.answer = to != null;
            x.toId = r.has("toId") ? r.str("toId") : to != null ? to.fromId : c.userId;
            if (!s.users.containsKey(x.toId)) throw fail("\u56de\u590d\u7684\u7528\u6237\u4e0d\u5b58\u5728");
            x.ansId = s.next(); x.fromId = u.userId; x.createTime = State.now();
            c.replies.add(x);
            return reply(s, x);
        });
        routes.put("app/user/releasecircle", r -> {
            State.User u = me(s, r);
            State.Circle c = new State.Circle();
            c.article = need(r, "article", "\u8bf7\u8f93\u5165\u53d1\u5e03\u5185\u5bb9");
            c.type = r.intValue("type", 1); c.shield = r.intValue("shield", 0);
            if (c.type < 1 || c.type > 5) throw fail("\u5206\u7c7b\u53d6\u503c\u9519\u8bef");
            if (c.shield < 0 || c.shield > 3) throw fail("\u53ef\u89c1\u8303\u56f4\u53d6\u503c\u9519\u8bef");
            String images = r.str("images") == null ? "" : r.str("images").trim();
            if (!images.isEmpty() && images.split(",").length > 9) throw fail("\u56fe\u7247\u6570\u91cf\u5df2\u8fbe\u9650\u5236");
            c.images = images; c.circleId = s.next(); c.userId = u.userId; c.createTime = State.now();
            s.seed.circles.add(c);
            return map("circleId", c.circleId);
        });

        // ---- messages ----
        routes.put("app/message/getmsgbyuser", r -> {
            State.User u = me(s, r);
            TreeMap<Integer, Map<String, Object>> byType = new TreeMap<>();
            for (State.Msg m : s.msgs) if (m.userId.equals(u.userId)) {
                Map<String, Object> row = byType.get(m.type);
                int unread = (row == null ? 0 : (Integer) row.get("unread")) + (m.read ? 0 : 1);
                byType.put(m.type, map("createTime", m.createTime, "msgType", m.type, "msgText", m.text, "unread", unread));
            }
            return new ArrayList<>(byType.values());
        });
        routes.put("app/message/listmsgbyuser", r -> {
            State.User u = me(s, r);
            int type = r.intValue("type", 0);
            List<State.Msg> mine = new ArrayList<>();
            for (State.Msg m : newestFirst(s.msgs)) if (m.userId.equals(u.userId) && (type == 0 || m.type == type)) mine.add(m);
            Map<String, Object> p = page(mine, r.page(), PAGE_SIZE);
            List<Object> rows = new ArrayList<>();
            for (Object o : (List<?>) p.get("list")) {
                State.Msg m = (State.Msg) o;
                m.read = true;
                rows.add(map("createTime", m.createTime, "msgId", m.msgId, "msgText", m.text));
            }
            p.put("list", rows);
            return p;
        });
        routes.put("app/message/getisreadbyuser", r -> {
            State.User u = me(s, r);
            int n = 0;
            for (State.Msg m : s.msgs) if (m.userId.equals(u.userId) && !m.read) n++;
            return n;
        });
        routes.put("app/message/removemsg", r -> {
            State.User u = me(s, r);
            int type = r.intValue("type", -1);
            for (Iterator<State.Msg> it = s.msgs.iterator(); it.hasNext(); ) { State.Msg m = it.next(); if (m.userId.equals(u.userId) && m.type == type) it.remove(); }
            return map("type", type);
        });
        routes.put("app/message/updateisreadmsgall", r -> {
            State.User u = me(s, r);
            for (State.Msg m : s.msgs) if (m.userId.equals(u.userId)) m.read = true;
            return map("unread", 0);
        });

        // ---- timetable, feedback, upload ----
        routes.put("app/schedule/listschedule", r -> {
            String[][] t = s.timetable(me(s, r).userId);
            List<Object> rows = new ArrayList<>();
            for (int p = 0; p < State.PERIODS; p++) {
                List<Object> week = new ArrayList<>();
                for (int d = 0; d < 7; d++) week.add(map("classId", p * 7 + d + 1, "dayId", d + 1, "classNum", p + 1, "className", t[p][d] == null ? "" : t[p][d]));
                rows.add(map("week", week));
            }
            return rows;
        });
        routes.put("app/schedule/updateschedule", r -> {
            String[][] t = s.timetable(me(s, r).userId);
            int day = r.intValue("day", 0), num = r.intValue("num", 0);
            if (day < 1 || day > 7) throw fail("day \u987b\u4e3a1\u52307");
            if (num < 1 || num > State.PERIODS) throw fail("num \u987b\u4e3a1\u5230" + State.PERIODS);
            t[num - 1][day - 1] = r.str("name") == null ? "" : r.str("name");
            return map("dayId", day, "classNum", num, "className", t[num - 1][day - 1]);
        });
        routes.put("app/suggest/addsuggest", r -> {
            State.User u = me(s, r);
            s.suggestions.add(new String[]{u.userId, need(r, "text", "\u8bf7\u8f93\u5165\u53cd\u9988\u5185\u5bb9"), State.now()});
            return map("count", s.suggestions.size());
        });
        routes.put("app/file/upload", r -> {
            Req.Part part = null;
            for (Req.Part p : r.files) if (part == null || "file".equals(p.name)) part = p;
            if (part == null || part.data.length == 0) throw fail("\u8bf7\u9009\u62e9\u8981\u4e0a\u4f20\u7684\u6587\u4ef6");
            State.Upload up = new State.Upload();
            up.id = String.valueOf(s.next());
            up.fileName = part.fileName.isEmpty() ? up.id : part.fileName;
            up.contentType = part.contentType; up.data = part.data;
            s.uploads.put(up.id, up);
            return map("fileName", up.fileName, "url", s.url("/files/" + up.id + "/" + URLEncoder.encode(up.fileName, "UTF-8").replace("+", "%20")));
        });
    }

    static Object found(State s, Req r, State.User u) {
        if (u == null) throw fail("\u7528\u6237\u4e0d\u5b58\u5728");
        State.User viewer = caller(s, r);
        return user(s, u, viewer == null ? "" : viewer.userId, false, null);
    }

    /** The post named by circleId, which the caller must be able to see. */
    static State.Circle post(State s, Req r, State.User u) {
        int id = r.intValue("circleId", -1);
        for (State.Circle c : s.seed.circles) if (c.circleId == id) {
            if (!s.visible(c, u.userId)) throw fail("\u65e0\u6743\u67e5\u770b\u8be5\u52a8\u6001");
            return c;
        }
        throw fail("\u52a8\u6001\u4e0d\u5b58\u5728");
    }
}
