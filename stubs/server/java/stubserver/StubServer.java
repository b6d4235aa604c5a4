// Stand-in for the app's back end (stubs/server): the HTTP server the app's ApiService talks to at
// http://127.0.0.1:18080/ (loopback only), on the JDK's com.sun.net.httpserver with JSON by Gson.
// It routes app/... paths to the handler groups (CatalogApi, AccountApi, ShopApi), serves generated
// PNGs under /img/, uploaded files under /files/ and small HTML pages under /page/, and offers the
// hooks the IM stand-in needs (addHandler, checkPassword, user and friend lookups).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    /** Told when a friendship starts or ends (AgreeFriendApply, RemoveFrienApply, addFriendship...). Runs under the server's lock. */
    public interface FriendListener { void changed(String userA, String userB, boolean nowFriends); }

    /** What the IM part may know of a user. huanxinId (the IM username) is the userId itself. */
    public static final class UserView {
        public final String userId, huanxinId, nickname, avatar, phone;
        UserView(String userId, String nickname, String avatar, String phone) {
            this.userId = userId; this.huanxinId = userId; this.nickname = nickname; this.avatar = avatar; this.phone = phone;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService pool;
    private final State state;
    private final Map<String, Api.Route> routes = new HashMap<>();
    private final Map<String, byte[]> pngs = new HashMap<>();

    private StubServer(int port) throws IOException {
        state = State.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state.base = "http://127.0.0.1:" + server.getAddress().getPort();
        CatalogApi.register(routes, state);
        AccountApi.register(routes, state);
        ShopApi.register(routes, state);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        ImService.register(s);
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public int port() { return server.getAddress().getPort(); }

    /** http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() { return state.base; }

    /** The last SMS code sent to phone (for any purpose), or null. */
    public String lastSmsCode(String phone) { synchronized (state) { return state.lastCode.get(phone); } }

    /** Adds another part (the IM stand-in) under its own path prefix. */
    public void addHandler(String pathPrefix, HttpHandler h) { server.createContext(pathPrefix, h); }

    /** account is a phone, userId or huanxinId; returns the userId when the password is the app password. */
    public String checkPassword(String account, String password) {
        synchronized (state) {
            State.User u = state.find(account);
            return u != null && password != null && password.equals(u.password) ? u.userId : null;
        }
    }

    /** A user by userId, huanxinId or phone, or null. */
    public UserView user(String account) {
        synchronized (state) {
            State.User u = state.find(account);
            return u == null ? null : new UserView(u.userId, u.username, state.url(u.avatar), u.mobile);
        }
    }

    /** The user a login token belongs to, or null. */
    public String userIdForToken(String token) { synchronized (state) { return token == null ? null : state.tokens.get(token); } }

    public boolean areFriends(String a, String b) { synchronized (state) { return state.isFriend(a, b); } }

    public void addFriendship(String a, String b) { synchronized (state) { if (state.users.containsKey(a) && state.users.containsKey(b)) state.befriend(a, b); } }

    public void removeFriendship(String a, String b) { synchronized (state) { state.unfriend(a, b); } }

    public List<String> friendIds(String userId) {
        synchronized (state) { Map<String, Integer> m = state.friends.get(userId); return m == null ? new ArrayList<>() : new ArrayList<>(m.keySet()); }
    }

    public void addFriendListener(FriendListener l) { synchronized (state) { state.friendListeners.add(l); } }

    /** "paid", "unpaid", or null for an unknown order number. */
    public String orderStatus(String orderNo) {
        synchronized (state) { State.Order o = state.orders.get(orderNo); return o == null ? null : o.paid ? "paid" : "unpaid"; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer s = start(port);
        System.out.println("stub server on 127.0.0.1:" + s.port());
    }

    // ---- serving ----
    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String key = r.path.replaceAll("^/+", "").replaceAll("/+$", "");
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.startsWith("img/")) { send(ex, 200, "image/png", png(key, r)); return; }
            if (lower.startsWith("files/")) { file(ex, key); return; }
            if (lower.startsWith("page/")) { page(ex, key); return; }
            Api.Route route = routes.get(lower);
            Map<String, Object> out = new LinkedHashMap<>();
            if (route == null) { out.put("code", "404"); out.put("msg", "no such endpoint: " + r.path); }
            else {
                try {
                    Object data;
                    synchronized (state) { data = route.handle(r); }
                    out.put("code", "0"); out.put("msg", "ok"); out.put("data", data);
                } catch (Api.Fail f) {
                    out.put("code", f.code); out.put("msg", f.getMessage());
                }
            }
            if (!"0".equals(out.get("code"))) System.out.println("stub server: " + r.method + " " + r.path + " -> " + out.get("code") + " " + out.get("msg"));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", "500"); out.put("msg", String.valueOf(e));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A solid-colour PNG; the colour comes from the path, the size from ?w=&h= (default 240x160). */
    private byte[] png(String key, Req r) throws IOException {
        int w = Math.max(1, Math.min(1024, r.intValue("w", 240))), h = Math.max(1, Math.min(1024, r.intValue("h", 160)));
        String id = key + "?" + w + "x" + h;
        synchronized (pngs) {
            byte[] b = pngs.get(id);
            if (b != null) return b;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            pngs.put(id, b = out.toByteArray());
            return b;
        }
    }

    private void file(HttpExchange ex, String key) throws IOException {
        String[] parts = key.split("/");
        State.Upload up;
        synchronized (state) { up = parts.length > 1 ? state.uploads.get(parts[1]) : null; }
        if (up == null) { send(ex, 404, "text/plain; charset=utf-8", "no such file".getBytes(StandardCharsets.UTF_8)); return; }
        String n = up.fileName.toLowerCase(Locale.ROOT), type = up.contentType;
        if (n.endsWith(".png")) type = "image/png";
        else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) type = "image/jpeg";
        else if (n.endsWith(".gif")) type = "image/gif";
        else if (type == null || type.startsWith("multipart/")) type = "application/octet-stream";
        send(ex, 200, type, up.data);
    }

    /** page/bulletin/ID and page/news/ID: the item as a small HTML page (banner web links point here). */
    private void page(HttpExchange ex, String key) throws IOException {
        String[] p = key.split("/");
        String title = null, body = null;
        synchronized (state) {
            int id = p.length > 2 && p[2].matches("\\d+") ? Integer.parseInt(p[2]) : -1;
            if (p.length > 2 && "bulletin".equals(p[1])) for (State.Bulletin b : state.seed.bulletins) if (b.bulletinId == id) { title = b.title; body = "<p>" + esc(b.content) + "</p>"; }
            if (p.length > 2 && "news".equals(p[1])) for (State.News n : state.seed.news) if (n.newsId == id) { title = n.newsTitle; body = n.newsText; }
        }
        if (title == null) { send(ex, 404, "text/plain; charset=utf-8", "no such page".getBytes(StandardCharsets.UTF_8)); return; }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
