// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native library exists only for
// Android ABIs and which needs the Easemob cloud. This client talks to the IM part of stubs/server
// (/im/ on the app's base_url, http://127.0.0.1:18080/ by default) with HttpURLConnection + Gson.
// The account is the app's user (IM username = userId) with the app password. While logged in, a
// background thread polls the server about once a second; messages and contact, group and
// connection events reach the registered listeners on the main thread.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs login, logout and sends on a single daemon worker thread, then keeps a daemon poll thread
 * per session that calls /im/poll about once a second. Where the SDK holds its own connection,
 * this client uses plain HTTP. The session token both authenticates every call and ends polling
 * when it changes.
 */
public class EMClient {
    private static final EMClient instance = new EMClient();
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMContactManager contactManager = new EMContactManager(this);
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /** Runs login, logout and message sends one after another, off the caller's thread. */
    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-worker");
        t.setDaemon(true);
        return t;
    });
    private String baseUrl = "http://127.0.0.1:18080/";
    private volatile String currentUser, token;
    private boolean debug;
    private String hmsPushToken;

    public static EMClient getInstance() {
        return instance;
    }

    /** Reads the app's string resource base_url when there is one. */
    public void init(Context context, EMOptions options) {
        int id = context.getResources().getIdentifier("base_url", "string", context.getPackageName());
        if (id != 0) {
            String url = context.getString(id);
            baseUrl = url.endsWith("/") ? url : url + "/";
        }
    }

    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        worker.execute(() -> {
            try {
                JsonObject data = request(null, "login", "username", username, "password", password).getAsJsonObject();
                currentUser = data.get("user").getAsString();
                token = data.get("token").getAsString();
                startPolling(token);
                for (EMConnectionListener l : connectionListeners) runOnMain(l::onConnected);
                callback.onSuccess();
            } catch (HyphenateException e) {
                callback.onError(e.getErrorCode(), e.getMessage());
            }
        });
    }

    /**
     * unbindToken is ignored. Local state is cleared before the server call, so the callback gets
     * onSuccess even when the server logout fails.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        worker.execute(() -> {
            String t = token;
            token = null;
            currentUser = null;
            chatManager.clear();
            groupManager.clear();
            try {
                if (t != null) request(t, "logout");
            } catch (HyphenateException e) {
                log("logout: " + e.getMessage());
            }
            if (callback != null) callback.onSuccess();
        });
    }

    public boolean isLoggedInBefore() {
        return token != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    /** A listener added while logged in hears onConnected at once. */
    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
        if (isLoggedInBefore()) runOnMain(listener::onConnected);
    }

    /** Kept on the client only; the stand-in server does no vendor push. */
    public void sendHMSPushTokenToServer(String appId, String token) {
        hmsPushToken = token;
        log("HMS push token for " + appId + ": " + token);
    }

    // ---- plumbing ----
    void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    void log(String msg) {
        if (debug) EMLog.d("EMClient", msg);
    }

    /** Posts the form k1=v1&... to /im/path with the session token; returns the answer's data. */
    JsonElement call(String path, String... kv) throws HyphenateException {
        String t = token;
        if (t == null) throw new HyphenateException(201, "未登录");
        return request(t, path, kv);
    }

    /**
     * Any I/O or parsing failure becomes code 2. startPolling treats only code 2 as a passing
     * network drop; any other nonzero server code ends the session.
     */
    private JsonElement request(String sessionToken, String path, String... kv) throws HyphenateException {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] == null) continue;
                form.append(form.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "im/" + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (sessionToken != null) c.setRequestProperty("im-token", sessionToken);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            JsonObject res = JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            int code = Integer.parseInt(res.get("code").getAsString());
            if (code != 0) throw new HyphenateException(code, res.get("msg").getAsString());
            return res.get("data");
        } catch (IOException | RuntimeException e) {
            throw new HyphenateException(2, "网络错误: " + e);
        }
    }

    private void startPolling(final String session) {
        Thread t = new Thread(() -> {
            boolean connected = true;
            // A new login replaces token, so the old thread stops on its next pass.
            while (session.equals(token)) {
                try {
                    JsonArray events = request(session, "poll").getAsJsonArray();
                    if (!connected) {
                        connected = true;
                        for (EMConnectionListener l : connectionListeners) runOnMain(l::onConnected);
                    }
                    if (events.size() > 0) dispatch(events);
                } catch (HyphenateException e) {
                    // Every other nonzero code, not only 206, clears the session and stops polling
                    // after a single onDisconnected.
                    if (e.getErrorCode() != 2) { // 206: logged in elsewhere; the session is gone
                        if (session.equals(token)) {
                            token = null;
                            currentUser = null;
                            for (EMConnectionListener l : connectionListeners) runOnMain(() -> l.onDisconnected(e.getErrorCode()));
                        }
                        return;
                    }
                    if (connected) {
                        connected = false;
                        for (EMConnectionListener l : connectionListeners) runOnMain(() -> l.onDisconnected(2));
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "im-poll");
        t.setDaemon(true);
        t.start();
    }

    /** Stores what arrived (on this thread), then tells the listeners on the main thread. */
    private void dispatch(JsonArray events) {
        for (JsonElement e : events) {
            JsonObject ev = e.getAsJsonObject();
            switch (ev.get("kind").getAsString()) {
                case "msg":
                    chatManager.received(EMMessage.fromWire(ev.getAsJsonObject("msg"), currentUser));
                    break;
                case "contact":
                    contactManager.received(ev);
                    break;
                case "group":
                    groupManager.received(ev);
                    break;
                default:
                    log("unknown event " + ev);
            }
        }
        chatManager.flushReceived();
    }
}
