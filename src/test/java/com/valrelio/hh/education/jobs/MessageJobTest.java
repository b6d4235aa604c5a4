package com.valrelio.hh.education.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelio.hh.education.R;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.message.MsgListFragment;
import com.valrelio.hh.education.ui.message.MyMsgFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My system and course messages by type, marking all read, clearing one type. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest extends ImJobTestSupport {
    private static final String A = "13900130001";
    private MainActivity main;
    private String token;

    /** A registered (the back end welcomes them: a system message) with an order made (a course message), then logged in on the app. */
    private MyMsgFragment startAtMyMessages() throws Exception {
        registerUser(A, PW);
        token = post("app/User/Login", null, "mobile", A, "password", PW).getAsJsonObject().get("token").getAsString();
        post("app/AppPay", token, "subjectId", "1", "specId", "1", "payType", "1");
        main = startMain();
        logIn(A, PW);
        idle();
        tap(main.getWindow().getDecorView(), R.id.iv_title_message);
        MyMsgFragment types = topIs(main, MyMsgFragment.class);
        waitFor(() -> findText(layout(list(types)), "课程消息") != null && findText(list(types), "系统消息") != null);
        return types;
    }

    private static RecyclerView list(MyMsgFragment types) {
        return types.getView().findViewById(R.id.rv_my_msg);
    }

    /** The type row titled title. */
    private static View typeRow(MyMsgFragment types, String title) {
        View v = findText(layout(list(types)), title);
        while (v.getParent() != list(types)) v = (View) v.getParent();
        return v;
    }

    /** The unread dot of the type row titled title. */
    private static View dot(MyMsgFragment types, String title) {
        return typeRow(types, title).findViewById(R.id.dl_message_dot);
    }

    private MsgListFragment open(MyMsgFragment types, String title) {
        tapRow(list(types), title);
        return topIs(main, MsgListFragment.class);
    }

    // One row per type with its latest text and an unread dot; a type opens its messages
    @Test
    public void readMessagesByType() throws Exception {
        MyMsgFragment types = startAtMyMessages();
        assertNotNull(findText(list(types), "欢迎加入，用户0001！"));
        assertEquals(View.VISIBLE, dot(types, "课程消息").getVisibility());
        assertEquals(View.VISIBLE, dot(types, "系统消息").getVisibility());
        assertEquals(R.drawable.list_message_item_course, shadowOf(((ImageView) typeRow(types, "课程消息").findViewById(R.id.iv_message_type)).getDrawable()).getCreatedFromResId());

        MsgListFragment list = open(types, "课程消息");
        RecyclerView rows = list.getView().findViewById(R.id.rv_msg_list);
        waitFor(() -> find(layout(rows), "订单", true) != null);
        assertNull(findText(rows, "欢迎加入，用户0001！"));
        assertEquals("全部清空", ((TextView) rightTitle(list.getView())).getText().toString());
    }

    // After confirming, every type shows read, at the back end too
    @Test
    public void markAllRead() throws Exception {
        MyMsgFragment types = startAtMyMessages();
        rightTitle(types.getView()).performClick();
        idle();
        assertNotNull(findText(dialogView(), "确认将所有消息设为已读?"));
        tapText(dialogView(), "确定");
        waitFor(() -> dot(types, "课程消息").getVisibility() != View.VISIBLE && dot(types, "系统消息").getVisibility() != View.VISIBLE);
        assertEquals(0, post("app/Message/GetIsReadByUser", token).getAsInt());
    }

    // Clearing one type, after confirming, empties its list (暂无消息) and leaves the other type
    @Test
    public void clearOneType() throws Exception {
        MsgListFragment list = open(startAtMyMessages(), "系统消息");
        RecyclerView rows = list.getView().findViewById(R.id.rv_msg_list);
        waitFor(() -> findText(layout(rows), "欢迎加入，用户0001！") != null);
        rightTitle(list.getView()).performClick();
        idle();
        assertNotNull(findText(dialogView(), "是否确认清空消息"));
        tapText(dialogView(), "确定");
        waitFor(() -> findText(layout(rows), "暂无消息") != null);
        assertEquals(View.GONE, rightTitle(list.getView()).getVisibility());
        assertEquals(0, post("app/Message/ListMsgByUser", token, "type", "1", "pageNO", "1").getAsJsonObject().getAsJsonArray("list").size());
        assertEquals(1, post("app/Message/ListMsgByUser", token, "type", "2", "pageNO", "1").getAsJsonObject().getAsJsonArray("list").size());
    }
}
