/*
 * Drives the contacts and friend screens under Robolectric against the test server. Each test logs
 * in as its own phone number, seeds friendships on the server and opens Mine → contacts. It then
 * asserts on the rows, toasts, dialogs and popups the app shows, and on what the server holds
 * afterwards. The helpers read the contacts ListView, open a friend's profile and its popup menu,
 * and query the server through the app's own API service as the logged-in user. The expected tags
 * tie type 1 to 家人 and type 2 to 老师.
 */
package com.valrelio.hh.education.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserDataManager;
import com.valrelio.hh.education.api.ApiManager;
import com.valrelio.hh.education.model.FriendListEntity;
import com.valrelio.hh.education.ui.chat.ContactsFragment;
import com.valrelio.hh.education.ui.chat.MyFamilyFragment;
import com.valrelio.hh.education.ui.chat.MyTeacherFragment;
import com.valrelio.hh.education.ui.friend.FriendAddFragment;
import com.valrelio.hh.education.ui.friend.FriendInfoFragment;
import com.valrelio.hh.education.ui.friend.NewFriendFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, family and teachers, friend requests both ways, a friend's profile, classify and delete. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobTest extends FriendJobSupport {
    // Seed users (password 123456): 10001 王思远, 10002 李晓岚, 10004 陈小宇 (who has a post).

    private ContactsFragment openContacts() {
        // The Mine tab's contacts entry; topIs fails the test unless ContactsFragment is on top,
        // so a wrong navigation stops here.
        fromMine(R.id.ll_my_contacts);
        return topIs(main, ContactsFragment.class);
    }

    /**
     * The same view id serves the contacts, family and teacher pages, so one lookup works for all
     * three.
     */
    private static ListView list(View root) {
        return root.findViewById(R.id.lv_contacts);
    }

    /** The names shown in a contacts list, top to bottom, each with its index letter and tag. */
    private static List<String> rows(View root) {
        // Only children that are laid out right now are read, not the adapter, so the result is
        // what the screen shows and may lag until a waitFor sees it.
        ListView lv = list(root);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_user_name);
            // Children without a name view, such as the list's header rows, are skipped.
            if (name == null) continue;
            TextView index = row.findViewById(R.id.tv_user_index), tag = row.findViewById(R.id.tv_user_tag);
            // A row reads "index name tag", with the index and tag only when visible, e.g. "C name
            // 家人" for a type-1 friend whose index letter is C, or just "L name" for an untyped
            // one.
            out.add((index.isShown() ? index.getText() + " " : "") + name.getText() + (tag.isShown() ? " " + tag.getText() : ""));
        }
        return out;
    }

    private static void tapRow(View root, String name) {
        ListView lv = list(root);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.tv_user_name);
            if (t != null && name.contentEquals(t.getText())) {
                // A child index counts from the first visible row, but performItemClick wants the
                // adapter position, which also counts header rows, so the first visible position
                // is added.
                int pos = lv.getFirstVisiblePosition() + i;
                lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
                idle();
                return;
            }
        }
        // The error lists the visible rows so a missing or misspelt name is easy to see.
        throw new AssertionError("no row " + name + " in " + rows(root));
    }

    private FriendInfoFragment openProfile(String name) {
        tapRow(topIs(main, ContactsFragment.class).getView(), name);
        FriendInfoFragment info = topIs(main, FriendInfoFragment.class);
        // The profile fills in asynchronously, so the name is awaited before the fragment is
        // returned.
        waitFor(() -> text(info.getView(), R.id.tv_user_name).equals(name));
        return info;
    }

    /** The profile's title-bar menu (shown for friends), then one of its entries. */
    private void menu(FriendInfoFragment info, int entry) {
        // The title bar's third right image is the menu button; the assertion checks it is visible
        // before clicking it.
        View more = ((com.renvafen.widget.AppTitleBar) info.getView().findViewById(R.id.title_bar)).getRightImage3();
        assertTrue(more.isShown());
        more.performClick();
        idle();
        // The menu is a PopupWindow, so its entries are found through the application's latest
        // popup rather than the fragment's view.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /** The friends of a type as the server keeps them (the app's own call, as the logged-in user). */
    private static List<String> serverFriends(int type) {
        List<String> out = new ArrayList<>();
        // blockingFirst waits for the first response of the app's own call, so the list is the
        // server's view for the logged-in user and type, e.g. type 2 returns the teachers.
        for (FriendListEntity f : ApiManager.instance.getApiService().listFriends(type).blockingFirst().getData()) out.add(f.getUserId());
        return out;
    }

    @Test
    public void viewMyContacts() {
        logInAs("13900140001");
        server.addFriendship(me, "10001");
        server.addFriendship(me, "10002");
        server.addFriendship(me, "10004");
        // Friendships are seeded directly on the server, but types are set through the app's API
        // so they belong to the logged-in user.
        ApiManager.instance.getApiService().updateFriendType("10001", 2).blockingFirst();
        ApiManager.instance.getApiService().updateFriendType("10004", 1).blockingFirst();
        ContactsFragment contacts = openContacts();
        waitFor(() -> rows(contacts.getView()).size() == 3);
        // Rows sort by index letter, and the tags follow the types: 10004 is type 1 → 家人, 10001 is
        // type 2 → 老师, and 10002 is untyped, so it has no tag.
        assertEquals("[C 陈小宇 家人, L 李晓岚, W 王思远 老师]", rows(contacts.getView()).toString());
        // the side index starts at the first friend's letter
        assertArrayEquals(new String[]{"C", "L", "W"}, ((SectionIndexer) ((HeaderViewListAdapter) list(contacts.getView()).getAdapter()).getWrappedAdapter()).getSections());
        assertTrue(contacts.getView().findViewById(R.id.lv_sidebar).isShown());
        // No friend request is pending, so the new-friends dot stays hidden.
        assertFalse(contacts.getView().findViewById(R.id.dl_message_dot).isShown());
        openProfile("李晓岚");
        // The profile shows the chosen friend's phone, proving the tap opened seed user 10002.
        assertEquals("13800000002", text(top(main).getView(), R.id.tv_user_phone));
    }

    @Test
    public void viewMyFamilyAndMyTeachers() {
        logInAs("13900140002");
        server.addFriendship(me, "10001");
        server.addFriendship(me, "10004");
        ApiManager.instance.getApiService().updateFriendType("10001", 2).blockingFirst();
        ApiManager.instance.getApiService().updateFriendType("10004", 1).blockingFirst();
        openContacts();
        tap(top(main).getView(), R.id.ll_my_family);
        // The family page lists only the type-1 friend, and the teacher page below lists only the
        // type-2 one.
        MyFamilyFragment family = topIs(main, MyFamilyFragment.class);
        waitFor(() -> !rows(family.getView()).isEmpty());
        assertEquals("[C 陈小宇 家人]", rows(family.getView()).toString());
        // pop returns to the contacts page, which the next tap needs.
        family.pop();
        tap(topIs(main, ContactsFragment.class).getView(), R.id.ll_my_teachers);
        MyTeacherFragment teachers = topIs(main, MyTeacherFragment.class);
        waitFor(() -> !rows(teachers.getView()).isEmpty());
        assertEquals("[W 王思远 老师]", rows(teachers.getView()).toString());
        tapRow(teachers.getView(), "王思远");
        // Opening a teacher's profile shows the same 老师 tag as the list.
        waitFor(() -> text(top(main).getView(), R.id.tv_user_tag).equals("老师"));
    }

    @Test
    public void findUserByPhoneAndSendFriendRequest() throws Exception {
        logInAs("13900140003");
        server.addFriendship(me, "10004");
        // The add-friend page is reached from the third right image of the first visible title bar
        // on the Mine tab.
        tap(main.getWindow().getDecorView(), R.id.mtv_mine);
        shownTitleBar().getRightImage3().performClick();
        idle();
        FriendAddFragment add = topIs(main, FriendAddFragment.class);
        View v = add.getView();
        // The searches run in order: an unknown phone, the user's own phone, an existing friend's
        // phone, then a stranger's, each with its own toast.
        search(v, "13800000009");
        assertToast("用户不存在");
        search(v, "13900140003");
        tap(v, R.id.ll_user_info);
        assertToast("不能添加自己哦");
        search(v, "13800000004");
        assertEquals("陈小宇", text(v, R.id.tv_user_name));
        tap(v, R.id.ll_user_info);
        assertToast("你们已经是好友了");
        search(v, "13800000002");
        assertEquals("李晓岚", text(v, R.id.tv_user_name));
        assertEquals("13800000002", text(v, R.id.tv_user_phone));
        tap(v, R.id.ll_user_info);
        // Sending the request closes the add page; the test waits for that before checking the
        // toast.
        waitFor(() -> top(main) != add);
        assertToast("已发送好友请求，等待对方同意");
        // Logging in to IM as the stranger and polling shows an "invited" event naming this user.
        JsonElement events = post("im/poll", imLogin("13800000002", "123456"));
        assertTrue(events.toString(), events.toString().contains("\"event\":\"invited\",\"user\":\"" + me + "\""));
    }

    private void search(View v, String phone) {
        // Old toasts are cleared so the wait below reacts only to this search.
        ShadowToast.reset();
        TextView field = v.findViewById(R.id.et_search_friend);
        type(field, phone);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search ends either in a toast (not found) or in the result card showing the searched
        // phone.
        waitFor(() -> ShadowToast.getLatestToast() != null || text(v, R.id.tv_user_phone).equals(phone));
    }

    private com.renvafen.widget.AppTitleBar shownTitleBar() {
        List<View> bars = new ArrayList<>();
        collect(main.getWindow().getDecorView(), bars);
        // Views are collected depth-first in child order, so this is the first visible title bar;
        // it throws if none is visible.
        return (com.renvafen.widget.AppTitleBar) bars.get(0);
    }

    private static void collect(View v, List<View> out) {
        // Only visible views with the title_bar id are kept, which skips bars on hidden tabs.
        if (v.getId() == R.id.title_bar && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void acceptIncomingFriendRequest() throws Exception {
        logInAs("13900140004");
        // Seed user 10002 invites this user through the IM server; the app learns of it
        // asynchronously, hence the wait on the pending count.
        post("im/invite", imLogin("13800000002", "123456"), "to", me, "reason", "加个好友吧!");
        waitFor(() -> UserDataManager.INSTANCE.getPendingInviteCount() == 1);
        ContactsFragment contacts = openContacts();
        // The pending invite lights the dot on the contacts page.
        waitFor(() -> contacts.getView().findViewById(R.id.dl_message_dot).isShown());
        tap(contacts.getView(), R.id.ll_new_friends);
        NewFriendFragment requests = topIs(main, NewFriendFragment.class);
        waitFor(() -> findText(requests.getView(), "李晓岚") != null);
        assertEquals("13800000002", text(requests.getView(), R.id.tv_user_phone));
        tap(requests.getView(), R.id.tv_invite_action);
        assertNotNull(findText(dialogView(), "是否同意对方好友申请?"));
        tapText(dialogView(), "确定");
        // Accepting goes through a confirmation dialog, then the server records the friendship and
        // the button turns into 已添加.
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.areFriends(me, "10002"));
        waitFor(() -> text(requests.getView(), R.id.tv_invite_action).equals("已添加"));
        requests.pop();
        // Back on contacts, the new friend appears under letter L.
        waitFor(() -> rows(contacts.getView()).contains("L 李晓岚"));
    }

    @Test
    public void viewUserProfileAndTimeline() {
        logInAs("13900140005");
        server.addFriendship(me, "10004");
        ApiManager.instance.getApiService().updateFriendType("10004", 1).blockingFirst();
        openContacts();
        // Only after the single row is laid out can openProfile find it by name.
        waitFor(() -> rows(top(main).getView()).size() == 1);
        FriendInfoFragment info = openProfile("陈小宇");
        View v = info.getView();
        assertEquals("13800000004", text(v, R.id.tv_user_phone));
        assertEquals("家人", text(v, R.id.tv_user_tag));
        // For a friend, the profile's action button is 发消息 and the timeline shows their post with
        // its day and counts.
        assertEquals("发消息", text(v, R.id.tv_fiend_action));
        waitFor(() -> findText(v, "今天第一次写出了会动的小猫！") != null);
        assertEquals("06月10日", text(v, R.id.tv_publish_day));
        assertEquals("1", text(v, R.id.tv_like_count));
        assertEquals("1", text(v, R.id.tv_comment_count));
        // the name in a reply opens that user's profile: not a friend, so no timeline, and "加好友"
        TextView reply = v.findViewById(R.id.tv_reply_content);
        ((android.text.Spanned) reply.getText()).getSpans(0, 1, android.text.style.ClickableSpan.class)[0].onClick(reply);
        idle();
        // The new profile is a different fragment, found once it shows the replier's name.
        waitFor(() -> top(main) != info && text(top(main).getView(), R.id.tv_user_name).equals("张妈妈"));
        View other = top(main).getView();
        // The replier is no friend, so the button says 加好友, the timeline is empty, and tapping the
        // button sends a request.
        assertEquals("加好友", text(other, R.id.tv_fiend_action));
        assertTrue(other.findViewById(R.id.tv_dynamic_empty).isShown());
        tap(other, R.id.tv_fiend_action);
        waitFor(() -> "已发送好友请求，等待对方同意".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void classifyFriendAsFamilyOrTeacher() {
        logInAs("13900140006");
        server.addFriendship(me, "10002");
        openContacts();
        waitFor(() -> rows(top(main).getView()).size() == 1);
        FriendInfoFragment info = openProfile("李晓岚");
        // An untyped friend has no tag until classified.
        assertFalse(info.getView().findViewById(R.id.tv_user_tag).isShown());
        menu(info, R.id.ll_friend_classify);
        tap(dialogView(), R.id.fl_classify_teacher);
        // Picking teacher and submitting sets the friend's type to 2 on the server.
        tap(dialogView(), R.id.tv_dialog_submit);
        waitFor(() -> info.getView().findViewById(R.id.tv_user_tag).isShown());
        assertEquals("老师", text(info.getView(), R.id.tv_user_tag));
        // The server now lists 10002, and only 10002, as a type-2 friend.
        assertEquals("[10002]", serverFriends(2).toString());
        info.pop();
        ContactsFragment contacts = topIs(main, ContactsFragment.class);
        tap(contacts.getView(), R.id.ll_my_teachers);
        // The teachers page picks up the change after returning from the profile.
        waitFor(() -> rows(topIs(main, MyTeacherFragment.class).getView()).contains("L 李晓岚 老师"));
    }

    @Test
    public void deleteFriend() {
        logInAs("13900140007");
        server.addFriendship(me, "10002");
        server.addFriendship(me, "10004");
        ContactsFragment contacts = openContacts();
        waitFor(() -> rows(contacts.getView()).size() == 2);
        FriendInfoFragment info = openProfile("李晓岚");
        menu(info, R.id.ll_friend_delete);
        // Deleting asks for confirmation first.
        assertNotNull(findText(dialogView(), "是否确认删好友"));
        tapText(dialogView(), "确定");
        // After deletion the profile closes and contacts is on top again.
        waitFor(() -> top(main) == contacts);
        assertToast("好友删除成功");
        assertFalse(server.areFriends(me, "10002"));
        // The contacts page reloads without the deleted friend, leaving only 10004.
        waitFor(() -> rows(contacts.getView()).toString().equals("[C 陈小宇]"));
    }
}
