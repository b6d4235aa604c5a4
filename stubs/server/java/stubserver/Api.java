// Stand-in for the app's back end (stubs/server): what the handler groups share. The route table
// type, the failure that becomes a non-"0" HttpResult, the caller lookup by the `token` header, and
// the JSON views (paging in MultiPageEntity shape, users, course and list rows, distances).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {
    /** A route: returns the HttpResult's data (any Gson-writable value, or null). */
    interface Route { Object handle(Req r) throws Exception; }

    /** Thrown by a handler to answer {code, msg} with no data. */
    static final class Fail extends RuntimeException {
        final String code;
        Fail(String msg) { this("1", msg); }
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static final int PAGE_SIZE = 10;

    private Api() {}

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Fail fail(String msg) { return new Fail(msg); }

    static String need(Req r, String name, String msg) {
        String v = r.str(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(msg);
        return v.trim();
    }

    /** The caller named by the `token` header (or a `token` parameter), or null. */
    static State.User caller(State s, Req r) {
        String t = r.header("token");
        if (t == null || t.isEmpty()) t = r.str("token");
        String id = t == null ? null : s.tokens.get(t.trim());
        return id == null ? null : s.users.get(id);
    }

    static State.User me(State s, Req r) {
        State.User u = caller(s, r);
        if (u == null) throw new Fail("401", "\u8bf7\u5148\u767b\u5f55");
        return u;
    }

    static String meId(State s, Req r) { State.User u = caller(s, r); return u == null ? null : u.userId; }

    /** One page of rows in MultiPageEntity shape; a page past the end has an empty list. */
    static Map<String, Object> page(List<?> all, int page, int size) {
        size = size <= 0 ? PAGE_SIZE : size;
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        return map("currPage", page, "pageSize", size, "totalCount", (long) all.size(),
                "totalPage", (all.size() + size - 1) / size, "list", new ArrayList<Object>(all.subList(from, to)));
    }

    static <T> List<T> newestFirst(List<T> in) { List<T> out = new ArrayList<>(in); Collections.reverse(out); return out; }

    /** Great-circle distance in metres (haversine), one decimal. */
    static double distance(Double lat1, Double lng1, double lat2, double lng2) {
        if (lat1 == null || lng1 == null) return 0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a))) * 10) / 10.0;
    }

    static List<String> urls(State s, List<String> in) {
        List<String> out = new ArrayList<>();
        if (in != null) for (String x : in) out.add(s.url(x));
        return out;
    }

    static String joinUrls(State s, String csv) {
        if (csv == null || csv.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) sb.append(sb.length() > 0 ? "," : "").append(s.url(x.trim()));
        return sb.toString();
    }

    // ---- views ----
    /** UserInfoEntity; isFriend relative to viewer when viewer is given. */
    static Map<String, Object> user(State s, State.User u, String viewer, boolean withToken, String token) {
        int coupons = 0, packets = 0;
        for (State.Ticket t : s.tickets) if (t.userId.equals(u.userId) && State.isUse(t) == 1) { if (t.coupon) coupons++; else packets++; }
        Map<String, Object> m = map("userId", u.userId, "huanxinId", u.userId, "avatar", s.url(u.avatar),
                "username", u.username, "mobile", u.mobile, "sex", u.sex, "birthDate", u.birthDate,
                "bgImage", s.url(u.bgImage), "integral", u.integral, "offer", coupons, "offset", packets, "userType", u.userType);
        if (withToken) m.put("token", token);
        if (viewer != null) m.put("isFriend", s.isFriend(viewer, u.userId));
        return m;
    }

    /** The short user shape of GroupRecordEntity and FriendListEntity. */
    static Map<String, Object> person(State s, State.User u) {
        return map("avatar", s.url(u.avatar), "username", u.username, "mobile", u.mobile, "sex", u.sex, "userId", u.userId, "huanxinId", u.userId);
    }

    /** CourseListEntity. */
    static Map<String, Object> courseRow(State s, State.Course c) {
        return map("subjectId", c.subjectId, "indexImg", s.url(c.indexImg), "subjectName", c.title, "subjectText", c.text,
                "takePart", s.takePart(c), "commentNumber", s.reviews(c.subjectId).size(), "isGroupBy", c.isGroupBy,
                "isReserve", c.isReserve, "subjectAmount", c.isGroupBy == 1 ? c.groupByAmount : c.isReserve == 1 ? s.reservePrice(c) : s.priceRange(c)[0]);
    }

    /** CollectListEntity / MakeListEntity / BuyingListEntity base. */
    static Map<String, Object> courseCard(State s, State.Course c, double amount) {
        return map("subjectId", c.subjectId, "indexImg", s.url(c.indexImg), "subjectTitle", c.title, "subjectText", c.text, "amount", amount);
    }

    /** InstituteListEntity, distance from the request's coordinates. */
    static Map<String, Object> agencyRow(State s, State.Agency a, Req r, List<State.Course> courses) {
        List<Object> list = new ArrayList<>();
        for (State.Course c : courses) list.add(courseRow(s, c));
        return map("agencyId", a.agencyId, "agencyAvatar", s.url(a.avatar), "agencyName", a.agencyName, "agencySummary", a.agencySummary,
                "address", a.address, "latitude", a.latitude, "longitude", a.longitude,
                "distance", distance(r.doubleValue("latitude"), r.doubleValue("longitude"), a.latitude, a.longitude), "list", list);
    }

    static List<State.Course> coursesOf(State s, int agencyId) {
        List<State.Course> out = new ArrayList<>();
        for (State.Course c : s.seed.courses) if (c.agencyId == agencyId) out.add(c);
        return out;
    }

    /** AdviserListEntity. */
    static Map<String, Object> adviserRow(State s, State.Adviser a, Req r) {
        State.User u = s.users.get(a.userId);
        return map("createTime", a.createTime, "adviserId", a.adviserId, "avatar", u == null ? null : s.url(u.avatar),
                "username", u == null ? null : u.username, "adviserUnit", a.adviserUnit, "adviserTitle", a.adviserTitle,
                "adviserAddress", a.adviserAddress, "adviserText", a.adviserText, "latitude", a.latitude, "longitude", a.longitude,
                "distance", distance(r.doubleValue("latitude"), r.doubleValue("longitude"), a.latitude, a.longitude), "adviserType", a.adviserType);
    }

    /** CouponListEntity (coupon) or RedPacketEntity (red packet). */
    static Map<String, Object> ticket(State s, State.Ticket t) {
        State.Offer o = t.offer;
        Map<String, Object> m = map(t.coupon ? "itemId" : "offItemId", t.id, "name", o.name, "remark", o.remark,
                "amount", o.amount, "limitAmount", o.limitAmount, "startTime", State.time(t.start), "endTime", State.time(t.end), "isUse", State.isUse(t));
        if (t.coupon) {
            State.Agency a = s.agency(o.agencyId);
            m.put("agencyName", a == null ? "\u5e73\u53f0\u901a\u7528" : a.agencyName);
            m.put("type", o.type);
        }
        return m;
    }

    /** DynamicListEntity as viewer sees it. */
    static Map<String, Object> circle(State s, State.Circle c, String viewer) {
        State.User u = s.users.get(c.userId);
        List<Object> replies = new ArrayList<>();
        for (State.Reply r : c.replies) replies.add(reply(s, r));
        return map("circleId", c.circleId, "createTime", c.createTime, "avatar", u == null ? null : s.url(u.avatar),
                "userId", c.userId, "huanxinId", c.userId, "username", u == null ? null : u.username, "article", c.article,
                "images", joinUrls(s, c.images), "likeSize", c.likes.size(), "like", viewer != null && c.likes.contains(viewer),
                "answerSize", c.replies.size(), "list", replies, "type", c.type);
    }

    static Map<String, Object> reply(State s, State.Reply r) {
        return map("createTime", r.createTime, "ansId", r.ansId, "fromId", r.fromId, "fromHuanxinId", r.fromId,
                "toId", r.toId, "toHuanxinId", r.toId, "fromName", s.name(r.fromId), "toName", r.toId == null ? null : s.name(r.toId),
                "content", r.content, "answer", r.answer);
    }
}
