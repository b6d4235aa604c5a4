package com.valrelio.hh.education.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.base.RxBus;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the friend and circle job tests share: seed users as the other people, the Mine tab, texts to tap, raw server calls. */
abstract class FriendJobSupport extends JobTestSupport {
    MainActivity main;
    String me;

    /** Earlier tests' main screens still listen on the old bus, and their IM session still polls. */
    @Before
    public void freshBusAndIm() throws Exception {
        RxBus.getInstance().reset();
        imLogout();
    }

    @After
    public void imLogout() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(int code, String error) { done.countDown(); }
            @Override public void onProgress(int progress, String status) { }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    void logInAs(String phone) {
        main = startLoggedIn(phone, "pass14");
        me = server.user(phone).userId;
    }

    /** Mine tab, then one of its entries. */
    void fromMine(int entry) {
        tap(main.getWindow().getDecorView(), R.id.mtv_mine);
        tap(main.getWindow().getDecorView(), entry);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the shown view whose text is the given one (dialog buttons and title actions carry no ids). */
    static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("not shown: " + text, v);
        v.performClick();
        idle();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** POSTs form fields to the stub server as another person and returns the answer's data (code must be "0"). */
    static JsonElement post(String path, String token, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty(path.startsWith("im/") ? "im-token" : "token", token);
        try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n); }
        JsonObject res = JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(res.toString(), "0", res.get("code").getAsString());
        return res.get("data");
    }

    /** A seed user's back-end login token (password 123456). */
    static String token(String phone) throws Exception {
        return post("app/User/Login", null, "mobile", phone, "password", "123456").getAsJsonObject().get("token").getAsString();
    }

    /** A seed user's IM session token. */
    static String imLogin(String phone) throws Exception {
        return post("im/login", null, "username", phone, "password", "123456").getAsJsonObject().get("token").getAsString();
    }
}
