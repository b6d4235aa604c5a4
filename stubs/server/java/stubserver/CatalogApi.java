// Stand-in for the app's back end (stubs/server): the catalogue handlers. Banners, menus,
// categories, bulletins, institutes (agencies) and follows, courses, collections, videos, reviews,
// advisers, news and search, answered from State and the request (distances from its coordinates).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.Api.*;

/**
 * Maps catalogue route paths to lambdas that read the in-memory State seed and build response
 * maps; most lists go through page with PAGE_SIZE, and a few take a limit field instead. Agency
 * and adviser lists and search results are sorted ascending by each row's distance value. Follow
 * and collect routes add to or remove from per-user LinkedHashSets in State, and the by-user lists
 * read those sets back through newestFirst. Video and news reads increment heat and read counts on
 * the seeded objects, and addevaluation appends a review only after its level, purchase and
 * duplicate checks pass.
 */
final class CatalogApi {
    private CatalogApi() {}

    static void register(Map<String, Route> routes, State s) {
        routes.put("app/forup/getindexforup", r -> banners(s, "index"));
        routes.put("app/forup/getadviserforup", r -> banners(s, "adviser"));
        routes.put("app/course/indexcourse", r -> {
            List<Object> out = new ArrayList<>();
            for (State.Menu m : s.seed.menus) out.add(map("courseId", m.courseId, "displayName", m.displayName, "imgUrl", s.url(m.imgUrl)));
            return out;
        });
        routes.put("app/course/allcourse", r -> categories(s, s.seed.categories));
        routes.put("app/bulletin/listbulletin", r -> page(bulletins(s), r.page(), PAGE_SIZE));
        routes.put("app/bulletin/getbulletin", r -> { List<Object> b = bulletins(s); return b.isEmpty() ? null : b.get(0); });

        // ---- agencies ----
        routes.put("app/agency/listagency", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (State.Agency a : s.seed.agencies) rows.add(agencyRow(s, a, r, coursesOf(s, a.agencyId)));
            rows.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/agency/getagencybyid", r -> {
            State.Agency a = agency(s, r);
            String me = meId(s, r);
            return map("agencyId", a.agencyId, "agencyTitle", a.agencyName, "agencyIntroduction", a.agencyIntroduction,
                    "file", urls(s, a.file), "phone", a.phone, "address", a.address,
                    "like", me != null && s.follows.containsKey(me) && s.follows.get(me).contains(a.agencyId));
        });
        routes.put("app/agency/likeagency", r -> {
            State.User u = me(s, r);
            s.follows.computeIfAbsent(u.userId, k -> new java.util.LinkedHashSet<>()).add(agency(s, r).agencyId);
            return map("agencyId", r.intValue("agencyId", 0), "like", true);
        });
        routes.put("app/agency/canceagency", r -> {
            State.User u = me(s, r);
            int id = agency(s, r).agencyId;
            if (s.follows.containsKey(u.userId)) s.follows.get(u.userId).remove(id);
            return map("agencyId", id, "like", false);
        });
        routes.put("app/agency/listagencybyuser", r -> {
            State.User u = me(s, r);
            List<Object> rows = new ArrayList<>();
            for (Integer id : newestFirst(new ArrayList<>(s.follows.getOrDefault(u.userId, new java.util.LinkedHashSet<>())))) {
                State.Agency a = s.agency(id);
                rows.add(map("agencyId", a.agencyId, "agencyAvatar", s.url(a.avatar), "agencyName", a.agencyName, "agencySummary", a.agencySummary,
                        "latitude", a.latitude, "longitude", a.longitude, "phone", a.phone, "address", a.address));
            }
            return page(rows, r.page(), PAGE_SIZE);
        });

        // ---- courses ----
        routes.put("app/subject/getsubjectinfo", r -> courseDetail(s, course(s, r), r));
        routes.put("app/subject/listsubjectpage", r -> courses(s, r, PAGE_SIZE, c -> c.isGroupBy == 1 || c.isReserve == 1));
        routes.put("app/subject/getsubjectbycourse", r -> {
            int top = r.intValue("courseId", 0), minor = r.intValue("minorId", 0);
            return courses(s, r, PAGE_SIZE, c -> c.courseId == top && (minor == 0 || c.minorId == minor));
        });
        routes.put("app/subject/listsubjectbyagency", r -> {
            int id = agency(s, r).agencyId, master = r.intValue("isMaster", 0);
            return courses(s, r, r.intValue("limit", PAGE_SIZE), c -> c.agencyId == id && (master != 1 || c.master == 1));
        });
        routes.put("app/subject/getgroupbyuser", r -> {
            State.Course c = course(s, r);
            List<Object> rows = new ArrayList<>();
            for (State.Order o : s.paid(c.subjectId, "group")) if (s.users.containsKey(o.userId)) rows.add(person(s, s.users.get(o.userId)));
            return page(rows, r.page(), r.intValue("limit", PAGE_SIZE));
        });
        routes.put("app/subject/collectsubject", r -> {
            State.User u = me(s, r);
            s.collects.computeIfAbsent(u.userId, k -> new java.util.LinkedHashSet<>()).add(course(s, r).subjectId);
            return map("subjectId", r.intValue("subjectId", 0), "collect", true);
        });
        routes.put("app/subject/cancelcollect", r -> {
            State.User u = me(s, r);
            int id = course(s, r).subjectId;
            if (s.collects.containsKey(u.userId)) s.collects.get(u.userId).remove(id);
            return map("subjectId", id, "collect", false);
        });
        routes.put("app/subject/listsubjectbyuser", r -> {
            State.User u = me(s, r);
            List<Object> rows = new ArrayList<>();
            for (Integer id : newestFirst(new ArrayList<>(s.collects.getOrDefault(u.userId, new java.util.LinkedHashSet<>())))) {
                State.Course c = s.course(id);
                rows.add(courseCard(s, c, (Double) courseRow(s, c).get("subjectAmount")));
            }
            return page(rows, r.page(), PAGE_SIZE);
        });

        // ---- videos and reviews ----
        routes.put("app/subject/listvideobysubject", r -> page(videos(s, course(s, r), false), r.page(), PAGE_SIZE));
        routes.put("app/subject/getvideobystatus", r -> page(videos(s, course(s, r), true), r.page(), PAGE_SIZE));
        routes.put("app/subject/getvideobyid", r -> {
            int id = r.intValue("videoId", -1);
            for (State.Course c : s.seed.courses) if (c.videos != null) for (State.Video v : c.videos)
                if (v.videoId == id) { v.videoHeat++; return video(s, v); }
            throw fail("\u89c6\u9891\u4e0d\u5b58\u5728");
        });
        routes.put("app/comment/listevaluation", r -> {
            List<Object> rows = new ArrayList<>();
            for (State.Review v : s.reviews(course(s, r).subjectId)) {
                State.User u = s.users.get(v.userId);
                rows.add(map("commentTime", v.time, "avatar", u == null ? null : s.url(u.avatar), "username", u == null ? "\u533f\u540d" : u.username,
                        "commentLevel", v.level, "commentText", v.text, "replyFrom", v.replyFrom, "replyText", v.replyText));
            }
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/comment/addevaluation", r -> {
            State.User u = me(s, r);
            State.Course c = course(s, r);
            int level = r.intValue("level", 0);
            if (level < 1 || level > 5) throw fail("\u8bc4\u5206\u987b\u4e3a1\u52305\u661f");
            if (!s.bought(u.userId, c.subjectId)) throw fail("\u8d2d\u4e70\u8bfe\u7a0b\u540e\u624d\u80fd\u8bc4\u4ef7");
            if (reviewed(s, u.userId, c.subjectId)) throw fail("\u60a8\u5df2\u8bc4\u4ef7\u8fc7\u8be5\u8bfe\u7a0b");
            State.Review v = new State.Review();
            v.subjectId = c.subjectId; v.userId = u.userId; v.level = level; v.text = r.str("text") == null ? "" : r.str("text"); v.time = State.now();
            s.seed.reviews.add(v);
            return map("subjectId", c.subjectId, "commentNumber", s.reviews(c.subjectId).size());
        });

        // ---- advisers ----
        routes.put("app/adviser/listadviser", r -> {
            int type = r.intValue("type", 0);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (State.Adviser a : s.seed.advisers) if (type == 0 || a.adviserType == type) rows.add(adviserRow(s, a, r));
            rows.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/adviser/getadviserinfo", r -> {
            State.Adviser a = s.adviser(r.intValue("adviserId", -1));
            if (a == null) throw fail("\u987e\u95ee\u4e0d\u5b58\u5728");
            State.User u = s.users.get(a.userId);
            return map("createTime", a.createTime, "adviserId", a.adviserId, "userId", a.userId, "huanxinId", a.userId,
                    "avatar", u == null ? null : s.url(u.avatar), "username", u == null ? null : u.username, "adviserUnit", a.adviserUnit,
                    "adviserTitle", a.adviserTitle, "adviserAddress", a.adviserAddress, "adviserText", a.adviserText,
                    "adviserDetailed", a.adviserDetailed, "adviserType", a.adviserType, "adviserAmount", a.adviserAmount);
        });

        // ---- news ----
        routes.put("app/news/listnews", r -> {
            int id = agency(s, r).agencyId;
            return page(news(s, n -> n.agencyId == id), r.page(), PAGE_SIZE);
        });
        routes.put("app/news/listnewsbyuser", r -> {
            State.User u = me(s, r);
            java.util.Set<Integer> f = s.follows.getOrDefault(u.userId, new java.util.LinkedHashSet<>());
            return page(news(s, n -> f.contains(n.agencyId)), r.page(), PAGE_SIZE);
        });
        routes.put("app/news/newsread", r -> {
            int id = r.intValue("newsId", -1);
            for (State.News n : s.seed.news) if (n.newsId == id) { n.newsQuantity++; return map("newsQuantity", n.newsQuantity); }
            throw fail("\u8d44\u8baf\u4e0d\u5b58\u5728");
        });

        // ---- search ----
        routes.put("app/search/searchsubject", r -> {
            String k = r.str("likeName") == null ? "" : r.str("likeName").trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> agencies = new ArrayList<>(), advisers = new ArrayList<>();
            if (!k.isEmpty()) {
                for (State.Agency a : s.seed.agencies) {
                    List<State.Course> all = coursesOf(s, a.agencyId), hits = new ArrayList<>();
                    for (State.Course c : all) if (has(k, c.title, c.text)) hits.add(c);
                    if (!hits.isEmpty() || has(k, a.agencyName, a.agencySummary, a.address)) agencies.add(agencyRow(s, a, r, hits.isEmpty() ? all : hits));
                }
                for (State.Adviser a : s.seed.advisers)
                    if (has(k, s.name(a.userId), a.adviserUnit, a.adviserTitle, a.adviserText, a.adviserAddress)) advisers.add(adviserRow(s, a, r));
                agencies.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
                advisers.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
            }
            return map("agency", agencies, "adviser", advisers);
        });
    }

    static boolean has(String k, String... fields) {
        for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(k)) return true;
        return false;
    }

    static boolean reviewed(State s, String userId, int subjectId) {
        for (State.Review v : s.seed.reviews) if (v.subjectId == subjectId && userId.equals(v.userId)) return true;
        return false;
    }

    static State.Agency agency(State s, Req r) {
        State.Agency a = s.agency(r.intValue("agencyId", -1));
        if (a == null) throw fail("\u673a\u6784\u4e0d\u5b58\u5728");
        return a;
    }

    static State.Course course(State s, Req r) {
        State.Course c = s.course(r.intValue("subjectId", -1));
        if (c == null) throw fail("\u8bfe\u7a0b\u4e0d\u5b58\u5728");
        return c;
    }

    static List<Object> banners(State s, String place) {
        List<Object> out = new ArrayList<>();
        for (State.Banner b : s.seed.banners)
            if (place.equals(b.place)) out.add(map("hrefId", b.hrefId, "hrefLink", s.url(b.hrefLink), "hrefType", b.hrefType, "imgUrl", s.url(b.imgUrl), "isLink", b.hrefType == 4 ? 1 : 0));
        return out;
    }

    static List<Object> categories(State s, List<State.Category> in) {
        if (in == null) return null;
        List<Object> out = new ArrayList<>();
        for (State.Category c : in) out.add(map("value", c.value, "label", c.label, "image", s.url(c.image), "children", categories(s, c.children)));
        return out;
    }

    static List<Object> bulletins(State s) {
        List<State.Bulletin> all = new ArrayList<>(s.seed.bulletins);
        all.sort((a, b) -> b.createTime.compareTo(a.createTime));
        List<Object> out = new ArrayList<>();
        for (State.Bulletin b : all) out.add(map("bulletinId", b.bulletinId, "createTime", b.createTime, "title", b.title, "content", b.content));
        return out;
    }

    static Map<String, Object> courses(State s, Req r, int size, Predicate<State.Course> p) {
        List<Object> rows = new ArrayList<>();
        for (State.Course c : s.seed.courses) if (p.test(c)) rows.add(courseRow(s, c));
        return page(rows, r.page(), size);
    }

    static List<Object> videos(State s, State.Course c, boolean recommended) {
        List<State.Video> vs = new ArrayList<>();
        if (c.videos != null) for (State.Video v : c.videos) if (!recommended || v.videoStatus == 1) vs.add(v);
        if (recommended) vs.sort((a, b) -> b.videoHeat - a.videoHeat);
        List<Object> out = new ArrayList<>();
        for (State.Video v : vs) out.add(video(s, v));
        return out;
    }

    static Map<String, Object> video(State s, State.Video v) {
        return map("createTime", v.createTime, "videoId", v.videoId, "videoImg", s.url(v.videoImg), "videoName", v.videoName,
                "videoHref", s.url("/video/" + v.videoId + ".mp4"), "videoHeat", v.videoHeat, "videoStatus", v.videoStatus);
    }

    static List<Object> news(State s, Predicate<State.News> p) {
        List<State.News> all = new ArrayList<>();
        for (State.News n : s.seed.news) if (p.test(n)) all.add(n);
        all.sort((a, b) -> b.createTime.compareTo(a.createTime));
        List<Object> out = new ArrayList<>();
        for (State.News n : all) {
            State.Agency a = s.agency(n.agencyId);
            out.add(map("createTime", n.createTime, "agencyId", n.agencyId, "agencyName", a == null ? null : a.agencyName, "newsId", n.newsId,
                    "newsImg", s.url(n.newsImg), "newsTitle", n.newsTitle, "newsBewrite", n.newsBewrite, "newsQuantity", n.newsQuantity, "newsText", n.newsText));
        }
        return out;
    }

    static Map<String, Object> courseDetail(State s, State.Course c, Req r) {
        State.Agency a = s.agency(c.agencyId);
        String me = meId(s, r);
        double[] range = s.priceRange(c);
        boolean bought = s.bought(me, c.subjectId);
        List<Object> specs = new ArrayList<>();
        if (c.specs != null) for (State.Spec p : c.specs)
            specs.add(map("specId", p.specId, "subjectId", c.subjectId, "specName", p.specName, "subjectAmount", p.amount, "isOrdinary", p.isOrdinary));
        return map("subjectId", c.subjectId, "agencyId", c.agencyId, "agencyName", a == null ? null : a.agencyName,
                "distance", a == null ? 0.0 : distance(r.doubleValue("latitude"), r.doubleValue("longitude"), a.latitude, a.longitude),
                "file", urls(s, c.file), "subjectTitle", c.title, "subjectText", c.text, "lectorName", c.lectorName,
                "lectorText", c.lectorText, "suitableFor", c.suitableFor, "takePart", s.takePart(c), "commentNumber", s.reviews(c.subjectId).size(),
                "subjectAmount", c.isReserve == 1 && c.isGroupBy != 1 ? s.reservePrice(c) : range[0], "maxAmount", range[1],
                "groupById", c.isGroupBy == 1 ? c.subjectId : 0, "groupByAmount", c.groupByAmount, "isGroupBy", c.isGroupBy,
                "limitNum", c.limitNum, "groupLast", s.groupLast(c), "endTime", s.groupLeftMs(c), "isReserve", c.isReserve,
                "reserveText", c.reserveText, "groupByText", c.groupByText,
                "collect", me != null && s.collects.containsKey(me) && s.collects.get(me).contains(c.subjectId),
                "isBuy", bought, "isComment", bought && !reviewed(s, me, c.subjectId), "spec", specs);
    }
}
