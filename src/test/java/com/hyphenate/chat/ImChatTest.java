package com.hyphenate.chat;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMMessageListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The IM client stand-in against the IM part of the stub server: users are registered through the back end's API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImChatTest {
    private static StubServer server;
    private static long phones = 13700000100L;

    @BeforeClass public static void up() throws Exception { server = StubServer.start(18080); }

    @AfterClass public static void down() { server.stop(); }

    @After public void logout() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EMClient.getInstance().logout(true, callback(done, new int[1]));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** POSTs form fields to the stub server and returns the answer's data (code must be "0"). */
    private static JsonElement post(String path, String imToken, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (imToken != null) c.setRequestProperty(path.startsWith("im/") ? "im-token" : "token", imToken);
        try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n); }
        JsonObject res = JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(res.toString(), "0", res.get("code").getAsString());
        return res.get("data");
    }

    /** Registers a new user with the SMS code and returns {userId, back-end token}. */
    private static String[] register() throws Exception {
        String phone = String.valueOf(phones++);
        post("app/User/GetCode", null, "mobile", phone);
        post("app/User/Register", null, "mobile", phone, "password", "pw" + phone, "code", server.lastSmsCode(phone));
        JsonObject u = post("app/User/Login", null, "mobile", phone, "password", "pw" + phone).getAsJsonObject();
        return new String[]{u.get("userId").getAsString(), u.get("token").getAsString(), "pw" + phone};
    }

    private static String imLogin(String[] user) throws Exception {
        return post("im/login", null, "username", user[0], "password", user[2]).getAsJsonObject().get("token").getAsString();
    }

    private static EMCallBack callback(CountDownLatch done, int[] error) {
        return new EMCallBack() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(int code, String msg) { error[0] = code; done.countDown(); }
            @Override public void onProgress(int progress, String status) { }
        };
    }

    private static void clientLogin(String[] user) throws Exception {
        EMClient.getInstance().init(RuntimeEnvironment.getApplication(), new EMOptions());
        CountDownLatch done = new CountDownLatch(1);
        int[] error = new int[1];
        EMClient.getInstance().login(user[0], user[2], callback(done, error));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, error[0]);
    }

    /** Lets the main looper run (listeners are told there) until cond holds. */
    private static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test public void twoUsersExchangeATextAndTheReceiverListenerGetsIt() throws Exception {
        String[] a = register(), b = register();
        String aToken = imLogin(a);
        clientLogin(b);
        List<EMMessage> got = Collections.synchronizedList(new ArrayList<>());
        EMClient.getInstance().chatManager().addMessageListener(new MessageCollector(got));

        JsonObject body = new JsonObject();
        body.addProperty("text", "你好");
        post("im/send", aToken, "to", b[0], "type", "txt", "body", body.toString());
        await(() -> !got.isEmpty());
        EMMessage m = got.get(0);
        assertEquals(a[0], m.getFrom());
        assertEquals(EMMessage.Direct.RECEIVE, m.direct());
        assertEquals("你好", ((EMTextMessageBody) m.getBody()).getMessage());
        assertEquals(1, EMClient.getInstance().chatManager().getConversation(a[0], EMConversation.EMConversationType.Chat, false).getUnreadMsgCount());

        EMMessage reply = EMMessage.createTxtSendMessage("你好呀", a[0]);
        EMClient.getInstance().chatManager().sendMessage(reply);
        await(() -> reply.status() == EMMessage.Status.SUCCESS);
        JsonObject event = post("im/poll", aToken).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("msg");
        assertEquals(b[0], event.get("from").getAsString());
        assertEquals("你好呀", event.getAsJsonObject("body").get("text").getAsString());
    }

    @Test public void aGroupCreatedByOneUserListsItsMembersForAnother() throws Exception {
        String[] a = register(), b = register(), c = register();
        clientLogin(a);
        EMGroup created = EMClient.getInstance().groupManager().createGroup("学习群", "一起学习", new String[]{b[0], c[0]}, "来吧", new EMGroupOptions());
        logout();

        clientLogin(b);
        List<EMGroup> joined = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
        assertEquals(1, joined.size());
        assertEquals(created.getGroupId(), joined.get(0).getGroupId());
        assertEquals(a[0], joined.get(0).getOwner());
        EMCursorResult<String> members = EMClient.getInstance().groupManager().fetchGroupMembers(created.getGroupId(), "", 20);
        assertEquals(Arrays.asList(b[0], c[0]), new ArrayList<>(members.getData()));
        assertEquals("", members.getCursor());
    }

    @Test public void anAcceptedInvitationMakesBothContacts() throws Exception {
        String[] a = register(), b = register();
        String bToken = imLogin(b);
        clientLogin(a);
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override public void onContactAdded(String u) { heard.add("added " + u); }
            @Override public void onContactDeleted(String u) { heard.add("deleted " + u); }
            @Override public void onContactInvited(String u, String reason) { heard.add("invited " + u); }
            @Override public void onFriendRequestAccepted(String u) { heard.add("accepted " + u); }
            @Override public void onFriendRequestDeclined(String u) { heard.add("declined " + u); }
        });
        EMClient.getInstance().contactManager().addContact(b[0], "加个好友吧!");
        JsonObject invited = post("im/poll", bToken).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("invited", invited.get("event").getAsString());
        assertEquals(a[0], invited.get("user").getAsString());

        post("app/friend/AgreeFriendApply", b[1], "huanxinId", a[0]);
        await(() -> heard.size() >= 2);
        assertTrue(heard.toString(), heard.contains("added " + b[0]) && heard.contains("accepted " + b[0]));
        assertTrue(EMClient.getInstance().contactManager().getAllContactsFromServer().contains(b[0]));
        JsonArray bContacts = post("im/contacts", bToken).getAsJsonArray();
        assertEquals(a[0], bContacts.get(0).getAsString());
    }

    private static final class MessageCollector implements EMMessageListener {
        private final List<EMMessage> got;
        MessageCollector(List<EMMessage> got) { this.got = got; }
        @Override public void onMessageReceived(List<EMMessage> messages) { got.addAll(messages); }
        @Override public void onCmdMessageReceived(List<EMMessage> messages) { }
        @Override public void onMessageRead(List<EMMessage> messages) { }
        @Override public void onMessageDelivered(List<EMMessage> messages) { }
        @Override public void onMessageChanged(EMMessage message, Object change) { }
        @Override public void onMessageRecalled(List<EMMessage> messages) { }
    }
}
