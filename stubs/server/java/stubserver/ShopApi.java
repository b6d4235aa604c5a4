// Stand-in for the app's back end (stubs/server): coupons, red packets, orders and the payment
// notice. Orders are created unpaid; only POST stub/pay/notify (what the Alipay/WeChat stand-ins
// call when a test set them to paid) settles one. GET stub/order shows an order's state.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Api.*;

final class ShopApi {
    private ShopApi() {}

    static void register(Map<String, Route> routes, State s) {
        // ---- coupons and red packets ----
        routes.put("app/offset/listofferbynew", r -> {
            State.User u = me(s, r);
            List<Object> out = new ArrayList<>();
            for (State.Ticket t : s.tickets) if (!t.coupon && t.fresh && t.userId.equals(u.userId)) { t.fresh = false; out.add(ticket(s, t)); }
            return out;
        });
        routes.put("app/offset/getofferbypay", r -> {
            State.User u = me(s, r);
            State.Course c = CatalogApi.course(s, r);
            double price = price(s, c, r.intValue("specId", 0));
            List<Object> out = new ArrayList<>();
            for (State.Ticket t : mine(s, u, true)) if (couponFits(t, c, price)) out.add(ticket(s, t));
            return out;
        });
        routes.put("app/offset/getoffsetbypay", r -> {
            State.User u = me(s, r);
            State.Course c = CatalogApi.course(s, r);
            double price = price(s, c, r.intValue("specId", 0));
            State.Ticket coupon = s.ticket(u.userId, r.intValue("itemId", 0), true);
            if (coupon != null && couponFits(coupon, c, price)) price -= coupon.offer.amount;
            List<Object> out = new ArrayList<>();
            for (State.Ticket t : mine(s, u, false)) if (State.isUse(t) == 1 && t.offer.limitAmount <= price) out.add(ticket(s, t));
            return out;
        });
        routes.put("app/offset/listofferbyuser", r -> {
            State.User u = me(s, r);
            boolean usable = r.intValue("isUse", 1) == 1;
            List<Object> rows = new ArrayList<>();
            for (State.Ticket t : mine(s, u, true)) if ((State.isUse(t) == 1) == usable) rows.add(ticket(s, t));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/offset/listoffsetbyuser", r -> {
            List<Object> rows = new ArrayList<>();
            for (State.Ticket t : mine(s, me(s, r), false)) rows.add(ticket(s, t));
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/offset/exchangeoffer", r -> {
            State.User u = me(s, r);
            String no = need(r, "exchangeNo", "\u8bf7\u8f93\u5165\u5151\u6362\u7801");
            for (State.Offer o : s.seed.coupons) if (o.exchangeNo != null && o.exchangeNo.equalsIgnoreCase(no)) {
                if (!s.exchanged.add(u.userId + ":" + o.exchangeNo.toUpperCase(Locale.ROOT))) throw fail("\u8be5\u5151\u6362\u7801\u5df2\u4f7f\u7528");
                State.Ticket t = s.issue(u.userId, o, true);
                s.message(u.userId, State.MSG_SYSTEM, "\u5151\u6362\u6210\u529f\uff1a" + o.name);
                return ticket(s, t);
            }
            throw fail("\u5151\u6362\u7801\u65e0\u6548");
        });

        // ---- orders (created unpaid) ----
        routes.put("app/apppay", r -> {
            State.User u = me(s, r);
            State.Course c = CatalogApi.course(s, r);
            State.Spec spec = s.spec(c, r.intValue("specId", 0));
            if (spec == null) throw fail("\u8bf7\u9009\u62e9\u8bfe\u7a0b\u89c4\u683c");
            if (spec.isOrdinary != 1) throw fail("\u8be5\u89c4\u683c\u4e0d\u80fd\u5355\u72ec\u8d2d\u4e70");
            State.Order o = s.newOrder(u, "buy", r.intValue("payType", 0));
            o.specId = spec.specId;
            return create(s, o, c, spec.amount, r);
        });
        routes.put("app/payreserve", r -> {
            State.User u = me(s, r);
            State.Course c = CatalogApi.course(s, r);
            if (c.isReserve != 1) throw fail("\u8be5\u8bfe\u7a0b\u4e0d\u652f\u6301\u9884\u7ea6");
            for (State.Order p : s.paid(c.subjectId, "reserve")) if (p.userId.equals(u.userId)) throw fail("\u60a8\u5df2\u9884\u7ea6\u8be5\u8bfe\u7a0b");
            return create(s, s.newOrder(u, "reserve", r.intValue("payType", 0)), c, s.reservePrice(c), r);
        });
        routes.put("app/paygroupby", r -> {
            State.User u = me(s, r);
            State.Course c = CatalogApi.course(s, r);
            if (c.isGroupBy != 1) throw fail("\u8be5\u8bfe\u7a0b\u4e0d\u662f\u62fc\u56e2\u8bfe\u7a0b");
            if (s.groupLeftMs(c) == 0) throw fail("\u62fc\u56e2\u5df2\u7ed3\u675f");
            if (s.groupLast(c) == 0) throw fail("\u62fc\u56e2\u4eba\u6570\u5df2\u6ee1");
            for (State.Order p : s.paid(c.subjectId, "group")) if (p.userId.equals(u.userId)) throw fail("\u60a8\u5df2\u53c2\u56e2");
            return create(s, s.newOrder(u, "group", r.intValue("payType", 0)), c, c.groupByAmount, null);
        });
        routes.put("app/payadviser", r -> {
            State.User u = me(s, r);
            State.Adviser a = s.adviser(r.intValue("adviserId", -1));
            if (a == null) throw fail("\u987e\u95ee\u4e0d\u5b58\u5728");
            if (a.adviserAmount <= 0) throw fail("\u8be5\u987e\u95ee\u65e0\u9700\u4ed8\u8d39");
            State.Order o = s.newOrder(u, "adviser", r.intValue("payType", 0));
            o.adviserId = a.adviserId; o.amount = a.adviserAmount;
            s.orders.put(o.orderNo, o);
            return payData(s, o, "\u54a8\u8be2-" + s.name(a.userId));
        });
        routes.put("app/subject/listsubjectbuy", r -> {
            State.User u = me(s, r);
            List<Object> rows = new ArrayList<>();
            for (State.Order o : newestFirst(new ArrayList<>(s.orders.values())))
                if (o.paid && o.userId.equals(u.userId) && ("buy".equals(o.kind) || "group".equals(o.kind))) {
                    State.Course c = s.course(o.subjectId);
                    Map<String, Object> row = courseCard(s, c, o.amount);
                    boolean group = "group".equals(o.kind);
                    row.put("orderType", group ? 2 : 1);
                    row.put("groupStatus", !group ? 0 : s.groupLast(c) == 0 ? 1 : s.groupLeftMs(c) > 0 ? 2 : 3);
                    rows.add(row);
                }
            return page(rows, r.page(), PAGE_SIZE);
        });
        routes.put("app/subject/listsubjectreserve", r -> {
            State.User u = me(s, r);
            List<Object> rows = new ArrayList<>();
            for (State.Order o : newestFirst(new ArrayList<>(s.orders.values())))
                if (o.paid && o.userId.equals(u.userId) && "reserve".equals(o.kind)) rows.add(courseCard(s, s.course(o.subjectId), o.amount));
            return page(rows, r.page(), PAGE_SIZE);
        });

        // ---- this stand-in's own endpoints ----
        routes.put("stub/pay/notify", r -> view(s.settle(need(r, "orderNo", "\u7f3a\u5c11 orderNo"), need(r, "channel", "\u7f3a\u5c11 channel").toLowerCase(Locale.ROOT))));
        routes.put("stub/order", r -> {
            State.Order o = s.orders.get(need(r, "orderNo", "\u7f3a\u5c11 orderNo"));
            if (o == null) throw fail("\u8ba2\u5355\u4e0d\u5b58\u5728");
            return view(o);
        });
    }

    static List<State.Ticket> mine(State s, State.User u, boolean coupon) {
        List<State.Ticket> out = new ArrayList<>();
        for (State.Ticket t : s.tickets) if (t.coupon == coupon && t.userId.equals(u.userId)) out.add(0, t);
        return out;
    }

    static boolean couponFits(State.Ticket t, State.Course c, double price) {
        return t.coupon && State.isUse(t) == 1 && t.offer.limitAmount <= price && (t.offer.agencyId == 0 || t.offer.agencyId == c.agencyId);
    }

    /** The price a coupon is checked against: the spec's, else the course's reserve or lowest price. */
    static double price(State s, State.Course c, int specId) {
        State.Spec p = s.spec(c, specId);
        return p != null ? p.amount : c.isReserve == 1 ? s.reservePrice(c) : s.priceRange(c)[0];
    }

    /** Applies the chosen coupon (offerId) and red packet (offsetId) when r is given, stores the order, answers pay data. */
    static Object create(State s, State.Order o, State.Course c, double price, Req r) throws Exception {
        o.subjectId = c.subjectId;
        double amount = price;
        if (r != null && r.intValue("offerId", 0) > 0) {
            State.Ticket t = s.ticket(o.userId, r.intValue("offerId", 0), true);
            if (t == null || !couponFits(t, c, price)) throw fail("\u4f18\u60e0\u5238\u4e0d\u53ef\u7528");
            o.couponId = t.id; amount -= t.offer.amount;
        }
        if (r != null && r.intValue("offsetId", 0) > 0) {
            State.Ticket t = s.ticket(o.userId, r.intValue("offsetId", 0), false);
            if (t == null || State.isUse(t) != 1 || t.offer.limitAmount > amount) throw fail("\u7ea2\u5305\u4e0d\u53ef\u7528");
            o.rpId = t.id; amount -= t.offer.amount;
        }
        o.amount = Math.max(0, Math.round(amount * 100) / 100.0);
        s.orders.put(o.orderNo, o);
        s.message(o.userId, State.MSG_COURSE, "\u8ba2\u5355 " + o.orderNo + " \u5df2\u521b\u5efa\uff0c\u5f85\u652f\u4ed8 \u00a5" + String.format(Locale.ROOT, "%.2f", o.amount));
        return payData(s, o, c.title);
    }

    /** Alipay: an order-info string carrying out_trade_no and notify_url. WeChat: the PayReq fields, prepayid = orderNo. */
    static Object payData(State s, State.Order o, String subject) throws Exception {
        String amount = String.format(Locale.ROOT, "%.2f", o.amount);
        long ts = System.currentTimeMillis() / 1000;
        if (o.payType == 1) {
            String info = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0"
                    + "&timestamp=" + enc(State.now()) + "&notify_url=" + enc(s.base + "/stub/pay/notify")
                    + "&out_trade_no=" + o.orderNo + "&total_amount=" + amount + "&subject=" + enc(subject);
            // The sign is a hex SHA-256 digest of the unsigned string, not the RSA2 signature
            // (SHA256withRSA, Base64) that sign_type names and that Alipay verifies.
            return info + "&sign=" + sha(info);
        }
        String nonce = sha(o.orderNo + ts).substring(0, 32);
        Map<String, Object> m = map("appid", "wxstub0000000000", "partnerid", "1900000000", "prepayid", o.orderNo,
                "package", "Sign=WXPay", "noncestr", nonce, "timestamp", ts);
        // WeChat Pay's APP sign is an MD5 or HMAC-SHA256 over the sorted fields with the merchant
        // key appended; here it is the first 32 hex digits of a plain SHA-256 with no key.
        m.put("sign", sha("appid=wxstub0000000000&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000000&prepayid=" + o.orderNo + "&timestamp=" + ts).substring(0, 32).toUpperCase(Locale.ROOT));
        return m;
    }

    static Map<String, Object> view(State.Order o) {
        return map("orderNo", o.orderNo, "kind", o.kind, "status", o.paid ? "paid" : "unpaid", "amount", o.amount, "payType", o.payType,
                "channel", o.channel, "subjectId", o.subjectId, "specId", o.specId, "adviserId", o.adviserId, "userId", o.userId,
                "offerId", o.couponId, "offsetId", o.rpId, "createTime", o.createTime);
    }

    static String enc(String v) throws Exception { return URLEncoder.encode(v, "UTF-8"); }

    static String sha(String v) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
