/*
 * Drives the app's chat screens end to end under Robolectric against the test IM server: user A
 * uses the app, and user B acts only through the server's HTTP API. B logs in with imLogin, writes
 * with imSend and reads what A sent with nextMessage, always using B's token.
 * startWithMessageFromB sets the main, login and bToken fields that the helpers and assertions
 * read later, so conversations, openChat and chatWithB only work after it; chatInGroup sets main
 * and bToken itself. The remaining helpers reach into the chat fragment's view tree to find the
 * input bar, the text box and the shown message rows.
 */
package com.valrelio.hh.education.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;
import com.renvafen.pullrefresh.PullRefreshLayout;
import com.renvafen.widget.AppTitleBar;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.chat.ChatHomeFragment;
import com.valrelio.hh.education.ui.chat.ChatMapFragment;
import com.valrelio.hh.education.ui.chat.GroupDetailFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list, one-to-one and group chat, photos, locations, and the notices of new messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest extends ImJobTestSupport {
    /**
     * Two test accounts: A is logged in on the app, B exists only on the server side.
     */
    private static final String A = "13900130001", B = "13900130002";
    private MainActivity main;
    private Activity login;
    /**
     * B's IM token; nextMessage(bToken) reads what A sent to B, and imSend(bToken, ...) writes as
     * B.
     */
    private String bToken;

    /** A logged in on the app, B registered and on the IM server; B has written "你好" to A. */
    private View startWithMessageFromB() throws Exception {
        registerUser(B, PW);
        registerUser(A, PW);
        main = startMain();
        login = logIn(A, PW);
        // Runs pending main-thread work so A's login has finished before B's message is sent.
        idle();
        bToken = imLogin(B, PW);
        // Arguments are the target id, the chat type, the message type and the JSON body, the same
        // shape the later group and location sends use.
        imSend(bToken, id(A), "chat", "txt", "{\"text\":\"你好\"}");
        return main.getWindow().getDecorView();
    }

    /** The Msg tab's conversation list, once it holds n conversations (after the header). */
    private RecyclerView conversations(View decor, int n) {
        tap(decor, R.id.mtv_msg);
        RecyclerView list = decor.findViewById(R.id.rv_conversation);
        // The adapter holds one header row before the conversations, so one conversation means an
        // item count of 2.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n + 1);
        return list;
    }

    private ChatHomeFragment chatWithB() throws Exception {
        // Position 1 is the first conversation, because position 0 is the header.
        return openChat(conversations(startWithMessageFromB(), 1), 1);
    }

    private ChatHomeFragment openChat(RecyclerView list, int position) {
        // Clicks the row's main part, not its swipe-revealed delete button, which the
        // conversationList test uses instead.
        row(list, position).findViewById(R.id.ll_swipe_main).performClick();
        idle();
        // Asserts that the fragment on top is the chat screen and returns it.
        return topIs(main, ChatHomeFragment.class);
    }

    private static String body(JsonObject message, String field) {
        // The message must carry a body object holding that field; otherwise get returns null and
        // the call fails.
        return message.getAsJsonObject("body").get(field).getAsString();
    }

    /** The shown message row's view with that text, or null. */
    private static View shown(ChatHomeFragment chat, String text) {
        return findText(layout(chat.getView().findViewById(R.id.lv_chat_message)), text);
    }

    private static EditText editText(ChatHomeFragment chat) {
        // Depends on the input menu's layout: its first child is the input bar, and that bar's
        // second child is the text box. A change to that layout breaks these casts.
        android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) input(chat)).getChildAt(0);
        return (EditText) bar.getChildAt(1);
    }

    private static View input(ChatHomeFragment chat) {
        return chat.getView().findViewById(R.id.input_menu);
    }

    // The conversation list shows who wrote, the text and the unread count; a row is deleted after asking
    @Test
    public void conversationList() throws Exception {
        View decor = startWithMessageFromB();
        RecyclerView list = conversations(decor, 1);
        // The sender's name arrives after the row appears, so the check waits for it.
        waitFor(() -> "用户0002".equals(text(row(list, 1), R.id.tv_chat_name)));
        assertEquals("你好", text(row(list, 1), R.id.tv_chat_content));
        // One unread message from B gives a count of 1.
        assertEquals("1", text(row(list, 1), R.id.tv_unread_count));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tv_unread_count).getVisibility());

        // Deleting first opens a confirmation dialog, and the row goes only after its OK button is
        // tapped.
        row(list, 1).findViewById(R.id.tv_swipe_delete).performClick();
        tapText(dialogView(), "确定");
        // An item count of 1 means only the header is left.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(EMClient.getInstance().chatManager().getAllConversations().isEmpty());
        // Logging out and back in with a fresh token shows the deletion also reached the server's
        // conversation list.
        imLogout();
        assertEquals(0, post("im/conversations", imLogin(A, PW)).getAsJsonArray().size());
    }

    // One-to-one chat: opening it reads the messages; a text with a smiley and a held voice clip reach the other person
    @Test
    public void chatOneToOne() throws Exception {
        ChatHomeFragment chat = chatWithB();
        waitFor(() -> "用户0002".equals(title(chat)));
        assertTrue(shown(chat, "你好") != null);
        // Opening the chat marks B's message as read, so the local unread count drops to 0.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(id(B), null, false).getUnreadMsgCount());

        editText(chat).setText("早上好");
        // Puts the cursor after the three typed characters, so the emoji chosen next is appended
        // at the end.
        editText(chat).setSelection(3);
        // The first tap opens the emoji panel and the second inserts one emoji, so the sent text
        // is the typed words followed by that emoji.
        tapText(input(chat), "☺");
        tapText(input(chat), "😀");
        tapText(input(chat), "发送");
        JsonObject text = nextMessage(bToken);
        assertEquals("早上好😀", body(text, "text"));
        assertEquals(id(A), text.get("from").getAsString());
        waitFor(() -> shown(chat, "早上好😀") != null);

        // Voice recording needs the microphone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapText(input(chat), "语音");
        View speak = findText(input(chat), "按住 说话");
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        EaseVoiceRecorderView recorder = chat.getView().findViewById(R.id.voice_recorder);
        // The recorder's private file field is set by pressing down; the test writes an AMR header
        // into it in place of real microphone output.
        Field file = EaseVoiceRecorderView.class.getDeclaredField("file"); // the microphone: the clip the recorder writes
        file.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((File) file.get(recorder))) { out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'}); }
        // Holding for over one second gives a clip at least one second long, which the length
        // assertion below checks.
        Thread.sleep(1100);
        // Releasing the button ends the recording and sends the clip.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        JsonObject voice = nextMessage(bToken);
        assertEquals("voice", voice.get("type").getAsString());
        assertTrue(voice.getAsJsonObject("body").get("length").getAsInt() >= 1);

        // paging back past what the phone holds asks the server; a failed fetch is told
        imLogout();
        ((PullRefreshLayout) chat.getView().findViewById(R.id.pr_layout)).autoRefresh();
        // With no IM session, the server fetch fails and its error shows as a toast.
        waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Photos from the album and the camera are sent as image messages
    @Test
    public void sendPhotos() throws Exception {
        ChatHomeFragment chat = chatWithB();
        // The camera and the album need these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Empties the queue of started activities so the next one read belongs to the tap below.
        while (nextStarted() != null) { }
        tapText(input(chat), "+");
        tapText(input(chat), "图片");
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Answers the album request with the file URI of the 8×8 PNG written above.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        JsonObject picked = nextMessage(bToken);
        assertEquals("img", picked.get("type").getAsString());

        tapText(input(chat), "拍照"); // the extend menu is still open
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns its photo as a bitmap in the "data" extra.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle();
        JsonObject taken = nextMessage(bToken);
        assertEquals("img", taken.get("type").getAsString());
        // The sent image points at the upload path the test server serves files from.
        assertTrue(body(taken, "url").startsWith("http://127.0.0.1:18080/im/files/"));
    }

    // A picked location is sent with its address; a received one opens on the map with a marker
    @Test
    public void sendAndViewLocation() throws Exception {
        ChatHomeFragment chat = chatWithB();
        tapText(input(chat), "+");
        tapText(input(chat), "位置");
        ChatMapFragment map = topIs(main, ChatMapFragment.class);
        // Sends the map's current position without moving it; the asserted latitude and address
        // format come from that position.
        tapText(map.getView().findViewById(R.id.title_bar), "发送");
        topIs(main, ChatHomeFragment.class);
        JsonObject sent = nextMessage(bToken);
        assertEquals("loc", sent.get("type").getAsString());
        assertEquals(30.2795, sent.getAsJsonObject("body").get("lat").getAsDouble(), 1e-6);
        assertEquals("杭州市(30.27950, 120.14000)附近", body(sent, "address"));

        imSend(bToken, id(A), "chat", "loc", "{\"lat\":31.23,\"lng\":121.47,\"address\":\"上海人民广场\"}");
        // A received location is shown as its address behind a pin prefix.
        waitFor(() -> shown(chat, "\uD83D\uDCCD 上海人民广场") != null);
        ((View) shown(chat, "\uD83D\uDCCD 上海人民广场").getParent()).performClick();
        ChatMapFragment shown = topIs(main, ChatMapFragment.class);
        // The map opened for a received location holds one marker, and it is placed at the
        // coordinates B sent.
        LatLng marker = ((MapView) shown.getView().findViewById(R.id.mapView)).getMap().getMapScreenMarkers().get(0).getPosition();
        assertEquals(31.23, marker.latitude, 1e-9);
        assertEquals(121.47, marker.longitude, 1e-9);
    }

    // A group chat is titled with the group's name, shows senders' names and sends to the group
    @Test
    public void chatInGroup() throws Exception {
        registerUser(B, PW);
        main = startLoggedIn(A, PW);
        bToken = imLogin(B, PW);
        // B creates the group with A as a member; the server's response gives the id that later
        // group messages are sent to.
        String group = post("im/group/create", bToken, "name", "周末学习群", "desc", "一起学习", "members", id(A)).getAsJsonObject().get("groupId").getAsString();
        imSend(bToken, group, "group", "txt", "{\"text\":\"大家好\"}");
        View decor = main.getWindow().getDecorView();
        RecyclerView list = conversations(decor, 1);
        waitFor(() -> "周末学习群".equals(text(row(list, 1), R.id.tv_chat_name)));
        ChatHomeFragment chat = openChat(list, 1);
        waitFor(() -> "周末学习群".equals(title(chat)));
        // Group rows show each sender's name.
        waitFor(() -> shown(chat, "用户0002") != null);

        editText(chat).setText("收到");
        tapText(input(chat), "发送");
        JsonObject got = nextMessage(bToken);
        assertEquals("group", got.get("chatType").getAsString());
        assertEquals(group, got.get("to").getAsString());
        assertEquals("收到", body(got, "text"));

        ((AppTitleBar) chat.getView().findViewById(R.id.title_bar)).getRightImage3().performClick();
        idle();
        topIs(main, GroupDetailFragment.class);
    }

    // A new message marks the Msg tab; in the background it raises a notification that opens the app; a push opened does too
    @Test
    public void newMessageNotices() throws Exception {
        View decor = startWithMessageFromB();
        // The unread dot lives inside the Msg tab view.
        View dot = decor.findViewById(R.id.mtv_msg).findViewById(R.id.dl_tab_dot);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        openChat(conversations(decor, 1), 1);
        waitFor(() -> dot.getVisibility() == View.GONE);

        // Pausing and stopping both activities puts the app in the background, where new messages
        // raise notifications.
        for (Activity a : new Activity[]{login, main}) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
        NotificationManager manager = (NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        imSend(bToken, id(A), "chat", "txt", "{\"text\":\"在吗[微笑]\"}");
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("用户0002", n.extras.getString(Notification.EXTRA_TITLE));
        // The expected text is a bracketed message count, then the message with its smiley code
        // shown as a generic placeholder.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT).matches("\\[\\d+条\\]在吗\\[表情\\]"));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        while (nextStarted() != null) { }
        // Simulates the push service's "notification opened" broadcast addressed to this app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory("com.valrelio.hh.education").setPackage("com.valrelio.hh.education"));
        idle();
        Intent opened = nextStarted();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The receiver starts the activity from a non-activity context, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
