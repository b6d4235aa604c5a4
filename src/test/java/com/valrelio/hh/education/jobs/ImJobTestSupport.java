package com.valrelio.hh.education.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.renvafen.widget.AppTitleBar;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the chat, group, message, friend and circle job tests share: a fresh IM client, a second person on the IM server's HTTP API. */
abstract class ImJobTestSupport extends JobTestSupport {
    static final String PW = "pass13";

    /** The IM client and the profile cache outlive a test (earlier main screens still listen); each test starts afresh. */
    @Before
    public void freshIm() throws Exception {
        imLogout();
        Field users = EaseUserUtils.class.getDeclaredField("userMap");
        users.setAccessible(true);
        ((Map<?, ?>) users.get(null)).clear();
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

    String id(String phone) {
        return server.user(phone).userId;
    }

    /** Logs a second person into the IM server; returns the session token. */
    static String imLogin(String phone, String password) {
        return post("im/login", null, "username", phone, "password", password).getAsJsonObject().get("token").getAsString();
    }

    /** Sends a message as that person: chat or group, txt or loc, with its body as JSON. */
    static void imSend(String token, String to, String chatType, String type, String body) {
        post("im/send", token, "to", to, "chatType", chatType, "type", type, "body", body);
    }

    /** The shown TextView whose text is text, or holds it when part, or null. */
    static TextView find(View root, String text, boolean part) {
        if (root instanceof TextView && root.isShown() && (part ? ((TextView) root).getText().toString().contains(text) : text.contentEquals(((TextView) root).getText()))) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text, part);
            if (t != null) return t;
        }
        return null;
    }

    /** Lays a list out on a tall screen, so its rows are there to find. */
    static View layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The row view at an adapter position of a list, after a layout pass. */
    static View row(RecyclerView list, int position) {
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Taps the row of a list that shows text. */
    static void tapRow(RecyclerView list, String text) {
        waitFor(() -> findText(layout(list), text) != null);
        View v = findText(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The text button at the right of a screen's title bar. */
    static View rightTitle(View screen) {
        AppTitleBar bar = screen.findViewById(R.id.title_bar);
        return ((ViewGroup) bar.getChildAt(2)).getChildAt(0);
    }

    static String title(com.renvafen.fragmentation.BaseFragment screen) {
        return ((AppTitleBar) screen.getView().findViewById(R.id.title_bar)).getTitle().getText().toString();
    }

    /** The next message a person's IM session receives. */
    static JsonObject nextMessage(String token) {
        java.util.List<JsonObject> got = new java.util.ArrayList<>();
        waitFor(() -> {
            for (JsonElement e : post("im/poll", token).getAsJsonArray()) if (e.getAsJsonObject().has("msg")) got.add(e.getAsJsonObject().getAsJsonObject("msg"));
            return !got.isEmpty();
        });
        return got.get(0);
    }
}
