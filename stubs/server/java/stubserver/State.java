// Stand-in for the app's back end (stubs/server): all server state, in memory. It is seeded from
// stubs/server/seed.json (plain made-up data) and changed only by requests; every answer the
// handlers give is computed from it. Callers hold the State's monitor while they use it.
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class State {
    // ---- seeded kinds (field names are the seed file's keys) ----
    static final class User { String userId, mobile, password, username, avatar, bgImage, birthDate; int sex = 2, userType = 2; double integral; }
    static final class Category { int value; String label, image; List<Category> children; }
    static final class Menu { int courseId; String displayName, imgUrl; }
    static final class Banner { String place, hrefLink, imgUrl; int hrefType, hrefId; }
    static final class Bulletin { int bulletinId; String title, content, createTime; }
    static final class Agency { int agencyId; String agencyName, agencySummary, agencyIntroduction, address, phone, avatar; double latitude, longitude; List<String> file; }
    static final class Spec { int specId, isOrdinary; String specName; double amount; }
    static final class Video { int videoId, videoHeat, videoStatus; String videoName, videoImg, createTime; }
    static final class Course {
        int subjectId, agencyId, courseId, minorId, master, takePart, isGroupBy, limitNum, isReserve;
        double groupByAmount, groupHours;
        String title, text, lectorName, lectorText, suitableFor, indexImg, groupByText, reserveText;
        List<String> file; List<Spec> specs; List<Video> videos;
        transient long groupEndAt;
    }
    static final class Review { int subjectId, level, replyFrom; String userId, text, time, replyText; }
    static final class Adviser {
        int adviserId, adviserType; String userId, adviserUnit, adviserTitle, adviserAddress, adviserText, adviserDetailed, createTime;
        double adviserAmount, latitude, longitude;
    }
    static final class News { int newsId, agencyId, newsQuantity; String newsTitle, newsBewrite, newsText, newsImg, createTime; }
    /** A coupon or red-packet kind; users hold Tickets made from it. */
    static final class Offer { int id, agencyId, type, validDays; String name, remark, exchangeNo; double amount, limitAmount; boolean onRegister; }
    static final class Circle { int circleId, type, shield; String userId, article, images, createTime; Set<String> likes = new LinkedHashSet<>(); List<Reply> replies = new ArrayList<>(); }
    static final class Friend { String a, b; int typeAB, typeBA; }
    static final class Seed {
        List<User> users = new ArrayList<>(); List<Friend> friends = new ArrayList<>();
        List<Category> categories = new ArrayList<>(); List<Menu> menus = new ArrayList<>();
        List<Banner> banners = new ArrayList<>(); List<Bulletin> bulletins = new ArrayList<>();
        List<Agency> agencies = new ArrayList<>(); List<Course> courses = new ArrayList<>();
        List<Review> reviews = new ArrayList<>(); List<Adviser> advisers = new ArrayList<>();
        List<News> news = new ArrayList<>(); List<Offer> coupons = new ArrayList<>(); List<Offer> redPackets = new ArrayList<>();
        List<Circle> circles = new ArrayList<>();
    }
    // ---- kinds made at run time ----
    static final class Reply { int ansId; String fromId, toId, content, createTime; boolean answer; }
    static final class Ticket { int id; String userId; Offer offer; boolean coupon, fresh; int status = 1; long start, end; }
    static final class Order {
        String orderNo, userId, kind, createTime, channel; // kind: buy | reserve | group | adviser
        int subjectId, specId, adviserId, payType, couponId, rpId; double amount; boolean paid;
    }
    static final class Msg { int msgId, type; String userId, text, createTime; boolean read; }
    static final class Upload { String id, fileName, contentType; byte[] data; }
    static final class Code { String code; long expires; }

    static final int MSG_SYSTEM = 1, MSG_COURSE = 2, PERIODS = 8;

    final Seed seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();          // purpose + ":" + mobile
    final Map<String, String> lastCode = new HashMap<>();     // mobile -> last code sent
    final Map<String, LinkedHashSet<Integer>> follows = new HashMap<>(), collects = new HashMap<>();
    final Map<String, Map<String, Integer>> friends = new HashMap<>(); // user -> friend -> type given by user
    final List<Ticket> tickets = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, String[][]> timetables = new HashMap<>();
    final List<String[]> suggestions = new ArrayList<>();    // userId, text, time
    final Set<String> exchanged = new HashSet<>();            // userId + ":" + exchangeNo
    final Map<String, Upload> uploads = new HashMap<>();
    final List<StubServer.FriendListener> friendListeners = new ArrayList<>();
    final SecureRandom rnd = new SecureRandom();
    String base = "http://127.0.0.1:18080";
    private int seq = 1000;

    State(Seed seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        for (User u : seed.users) { users.put(u.userId, u); welcome(u); }
        for (Friend f : seed.friends) { link(f.a, f.b, f.typeAB); link(f.b, f.a, f.typeBA); }
        for (Course c : seed.courses) c.groupEndAt = now + (long) (c.groupHours * 3600_000L);
        int rid = 1;
        for (Circle c : seed.circles) {
            if (c.likes == null) c.likes = new LinkedHashSet<>();
            if (c.replies == null) c.replies = new ArrayList<>();
            for (Reply r : c.replies) r.ansId = rid++;
        }
        seq = Math.max(seq, rid + 1000);
    }

    static State load() throws IOException {
        String path = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(System.getProperty("user.dir"), path);
        String json;
        if (f.isFile()) json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        else {
            InputStream in = State.class.getResourceAsStream("/seed.json");
            if (in == null) in = State.class.getResourceAsStream("/stubs/server/seed.json");
            if (in == null) throw new IOException("seed data not found: " + f);
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder(); char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
                json = sb.toString();
            }
        }
        return new State(new Gson().fromJson(json, Seed.class));
    }

    int next() { return ++seq; }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }
    static String now() { return time(System.currentTimeMillis()); }

    String url(String s) { return s == null || s.isEmpty() || !s.startsWith("/") ? s : base + s; }

    // ---- users, tokens, SMS codes ----
    User byMobile(String m) {
        for (User u : users.values()) if (u.mobile != null && u.mobile.equals(m)) return u;
        return null;
    }

    /** A user by id, huanxinId (the same string) or mobile. */
    User find(String account) {
        if (account == null) return null;
        User u = users.get(account);
        return u != null ? u : byMobile(account);
    }

    String login(User u) { String t = UUID.randomUUID().toString().replace("-", ""); tokens.put(t, u.userId); return t; }

    String sendCode(String purpose, String mobile) {
        int len = 4 + rnd.nextInt(3);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(rnd.nextInt(10));
        Code c = new Code(); c.code = sb.toString(); c.expires = System.currentTimeMillis() + 10 * 60_000L;
        codes.put(purpose + ":" + mobile, c);
        lastCode.put(mobile, c.code);
        // In this stub no text message goes out: the code is only printed to standard output and
        // kept in codes and lastCode.
        System.out.println("SMS code for " + mobile + ": " + c.code);
        return c.code;
    }

    /** Checks and consumes a code issued for this purpose and phone. */
    void useCode(String purpose, String mobile, String code) {
        Code c = codes.get(purpose + ":" + mobile);
        if (c == null || code == null || !c.code.equals(code.trim())) throw new Api.Fail("\u9a8c\u8bc1\u7801\u9519\u8bef");
        if (c.expires < System.currentTimeMillis()) { codes.remove(purpose + ":" + mobile); throw new Api.Fail("\u9a8c\u8bc1\u7801\u5df2\u8fc7\u671f"); }
        codes.remove(purpose + ":" + mobile);
    }

    User register(String mobile, String password) {
        User u = new User();
        int id = 10001;
        while (users.containsKey(String.valueOf(id))) id++;
        u.userId = String.valueOf(id); u.mobile = mobile; u.password = password;
        u.username = "\u7528\u6237" + mobile.substring(Math.max(0, mobile.length() - 4));
        u.avatar = "/img/avatar/" + id + ".png";
        users.put(u.userId, u);
        welcome(u);
        return u;
    }

    /** A new user's welcome: the register coupons and red packets, and a system message. */
    private void welcome(User u) {
        for (Offer o : seed.coupons) if (o.onRegister) issue(u.userId, o, true);
        for (Offer o : seed.redPackets) if (o.onRegister) issue(u.userId, o, false);
        message(u.userId, MSG_SYSTEM, "\u6b22\u8fce\u52a0\u5165\uff0c" + (u.username == null ? "\u65b0\u540c\u5b66" : u.username) + "\uff01");
    }

    Ticket issue(String userId, Offer o, boolean coupon) {
        Ticket t = new Ticket();
        t.id = next(); t.userId = userId; t.offer = o; t.coupon = coupon; t.fresh = !coupon;
        t.start = System.currentTimeMillis(); t.end = t.start + Math.max(1, o.validDays) * 86_400_000L;
        tickets.add(t);
        return t;
    }

    /** 1 usable, 2 used, 3 expired (as the app reads isUse). */
    static int isUse(Ticket t) { return t.status == 2 ? 2 : t.end < System.currentTimeMillis() ? 3 : 1; }

    Ticket ticket(String userId, int id, boolean coupon) {
        for (Ticket t : tickets) if (t.id == id && t.coupon == coupon && t.userId.equals(userId)) return t;
        return null;
    }

    void message(String userId, int type, String text) {
        Msg m = new Msg(); m.msgId = next(); m.userId = userId; m.type = type; m.text = text; m.createTime = now();
        msgs.add(m);
    }

    // ---- friends ----
    private void link(String a, String b, int type) { friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(b, type); }

    boolean isFriend(String a, String b) { Map<String, Integer> m = friends.get(a); return m != null && m.containsKey(b); }

    int friendType(String owner, String friend) { Map<String, Integer> m = friends.get(owner); Integer t = m == null ? null : m.get(friend); return t == null ? 0 : t; }

    void befriend(String a, String b) {
        if (a.equals(b) || isFriend(a, b)) return;
        link(a, b, 0); link(b, a, 0);
        for (StubServer.FriendListener l : friendListeners) l.changed(a, b, true);
    }

    void unfriend(String a, String b) {
        boolean was = isFriend(a, b);
        if (friends.containsKey(a)) friends.get(a).remove(b);
        if (friends.containsKey(b)) friends.get(b).remove(a);
        if (was) for (StubServer.FriendListener l : friendListeners) l.changed(a, b, false);
    }

    /** Whether viewer may see the post: own posts always; others' only as a friend, narrowed by shield. */
    boolean visible(Circle c, String viewer) {
        if (viewer != null && viewer.equals(c.userId)) return true;
        if (viewer == null || !isFriend(c.userId, viewer)) return false;
        int t = friendType(c.userId, viewer);
        switch (c.shield) { case 0: return true; case 1: return t == 1; case 2: return t == 2; default: return false; }
    }

    // ---- catalogue lookups ----
    Course course(int id) { for (Course c : seed.courses) if (c.subjectId == id) return c; return null; }
    Agency agency(int id) { for (Agency a : seed.agencies) if (a.agencyId == id) return a; return null; }
    Adviser adviser(int id) { for (Adviser a : seed.advisers) if (a.adviserId == id) return a; return null; }

    Spec spec(Course c, int specId) { if (c.specs != null) for (Spec s : c.specs) if (s.specId == specId) return s; return null; }

    /** Price range over the normal-purchase specs (all specs when there are none). */
    double[] priceRange(Course c) {
        double lo = Double.MAX_VALUE, hi = 0;
        for (int pass = 0; pass < 2 && lo == Double.MAX_VALUE; pass++)
            if (c.specs != null) for (Spec s : c.specs) if (pass == 1 || s.isOrdinary == 1) { lo = Math.min(lo, s.amount); hi = Math.max(hi, s.amount); }
        return lo == Double.MAX_VALUE ? new double[]{c.groupByAmount, c.groupByAmount} : new double[]{lo, hi};
    }

    /** Price of a reserve order: the first group/reserve spec, else the lowest price. */
    double reservePrice(Course c) {
        if (c.specs != null) for (Spec s : c.specs) if (s.isOrdinary == 2) return s.amount;
        return priceRange(c)[0];
    }

    List<Order> paid(int subjectId, String kind) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.paid && o.subjectId == subjectId && !"adviser".equals(o.kind) && (kind == null || kind.equals(o.kind))) out.add(o);
        return out;
    }

    boolean bought(String userId, int subjectId) {
        if (userId == null) return false;
        for (Order o : paid(subjectId, null)) if (o.userId.equals(userId)) return true;
        return false;
    }

    int groupLast(Course c) { return Math.max(0, c.limitNum - paid(c.subjectId, "group").size()); }
    long groupLeftMs(Course c) { return c.isGroupBy == 1 ? Math.max(0, c.groupEndAt - System.currentTimeMillis()) : 0; }

    int takePart(Course c) {
        Set<String> buyers = new HashSet<>();
        for (Order o : paid(c.subjectId, null)) buyers.add(o.userId);
        return c.takePart + buyers.size();
    }

    List<Review> reviews(int subjectId) {
        List<Review> out = new ArrayList<>();
        for (Review r : seed.reviews) if (r.subjectId == subjectId) out.add(r);
        Collections.reverse(out);
        return out;
    }

    // ---- orders and payment ----
    Order newOrder(User u, String kind, int payType) {
        if (payType != 1 && payType != 2) throw new Api.Fail("\u8bf7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f");
        Order o = new Order();
        o.orderNo = "E" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + next();
        o.userId = u.userId; o.kind = kind; o.payType = payType; o.createTime = now();
        return o;
    }

    /** What a payment provider's notice does: settle the order and everything that hangs on it. */
    Order settle(String orderNo, String channel) {
        Order o = orders.get(orderNo);
        if (o == null) throw new Api.Fail("\u8ba2\u5355\u4e0d\u5b58\u5728");
        int want = "alipay".equals(channel) ? 1 : "wechat".equals(channel) ? 2 : 0;
        if (want == 0) throw new Api.Fail("channel \u5fc5\u987b\u662f alipay \u6216 wechat");
        if (want != o.payType) throw new Api.Fail("\u652f\u4ed8\u6e20\u9053\u4e0e\u8ba2\u5355\u4e0d\u7b26");
        if (o.paid) return o;
        o.paid = true; o.channel = channel;
        Ticket c = o.couponId > 0 ? ticket(o.userId, o.couponId, true) : null;
        if (c != null) c.status = 2;
        Ticket r = o.rpId > 0 ? ticket(o.userId, o.rpId, false) : null;
        if (r != null) r.status = 2;
        User u = users.get(o.userId);
        if (u != null) u.integral += Math.floor(o.amount);
        if ("adviser".equals(o.kind)) {
            Adviser a = adviser(o.adviserId);
            message(o.userId, MSG_SYSTEM, "\u54a8\u8be2\u8d39\u652f\u4ed8\u6210\u529f\uff08\u8ba2\u5355 " + o.orderNo + "\uff09\uff0c\u53ef\u4ee5\u4e0e" + (a == null ? "\u987e\u95ee" : name(a.userId)) + "\u5f00\u59cb\u54a8\u8be2\u4e86");
            return o;
        }
        Course course = course(o.subjectId);
        String title = course == null ? "\u8bfe\u7a0b" : course.title;
        String what = "group".equals(o.kind) ? "\u53c2\u56e2" : "reserve".equals(o.kind) ? "\u9884\u7ea6" : "\u8d2d\u4e70";
        message(o.userId, MSG_COURSE, "\u60a8\u5df2\u6210\u529f" + what + "\u300a" + title + "\u300b\uff08\u8ba2\u5355 " + o.orderNo + "\uff09");
        if ("group".equals(o.kind) && course != null && groupLast(course) == 0)
            for (Order g : paid(course.subjectId, "group")) message(g.userId, MSG_COURSE, "\u300a" + title + "\u300b\u62fc\u56e2\u6210\u529f");
        return o;
    }

    String name(String userId) { User u = users.get(userId); return u == null ? "" : u.username; }

    String[][] timetable(String userId) { return timetables.computeIfAbsent(userId, k -> new String[PERIODS][7]); }
}
