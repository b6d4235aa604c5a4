/*
 * Covers group chat: user A is logged in on the app, and B and C are only registered. A group is
 * created either by B through the server's IM endpoints or by A through the app's own IM client,
 * so its owner decides which buttons the detail page shows. What the server holds is read back as
 * B from its joined-groups list. The helpers walk Mine → contacts → my groups → a group's detail
 * and drive the contact picker's ListView by adapter position.
 */
package com.valrelio.hh.education.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroupOptions;
import com.renvafen.pullrefresh.PullRefreshLayout;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.model.FriendListEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.chat.ChatHomeFragment;
import com.valrelio.hh.education.ui.chat.ContactPickFragment;
import com.valrelio.hh.education.ui.chat.ContactsFragment;
import com.valrelio.hh.education.ui.chat.GroupDetailFragment;
import com.valrelio.hh.education.ui.chat.GroupMemberFragment;
import com.valrelio.hh.education.ui.chat.GroupsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Create a group, its detail and members, add members, rename, leave or dissolve, and my groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest extends ImJobTestSupport {
    /**
     * Three phone numbers used only by this class; A is the app user, and B and C are the other
     * members.
     */
    private static final String A = "13900130001", B = "13900130002", C = "13900130003";
    private MainActivity main;
    /**
     * B's IM token, used for every server call made as B.
     */
    private String bToken;

    /** B and C registered, B on the IM server; A logged in on the app. */
    private void start() throws Exception {
        // B and C must exist before A's groups can name them, and B's IM token is taken after A is
        // logged in.
        registerUser(B, PW);
        registerUser(C, PW);
        main = startLoggedIn(A, PW);
        bToken = imLogin(B, PW);
    }

    /** A group B owns with A (and C). */
    private String groupOfB(String name, String... members) throws Exception {
        // Members are sent comma-separated; the ext value is what the detail page later shows
        // after 创建时间.
        return post("im/group/create", bToken, "name", name, "desc", "一起学习", "members", String.join(",", members), "ext", "2024-05-01 09:30:00")
                .getAsJsonObject().get("groupId").getAsString();
    }

    /** A group A owns, made by the app's IM client. */
    private String groupOfA(String name, String... members) throws Exception {
        // The app's logged-in IM client makes the group, so A is its owner.
        return EMClient.getInstance().groupManager().createGroup(name, "", members, "", new EMGroupOptions()).getGroupId();
    }

    private JsonObject groupSeenByB(String groupId) throws Exception {
        // Returns null when B is not in the group, e.g. after it was dissolved; the tests use that
        // as proof.
        for (JsonElement g : post("im/group/joined", bToken).getAsJsonArray()) if (g.getAsJsonObject().get("groupId").getAsString().equals(groupId)) return g.getAsJsonObject();
        return null;
    }

    /** Mine → 我的联系人 → 我的群组: the list of my groups. */
    private GroupsFragment myGroups() {
        View decor = main.getWindow().getDecorView();
        tap(decor, R.id.mtv_mine);
        tap(decor, R.id.ll_my_contacts);
        tapText(topIs(main, ContactsFragment.class).getView(), "我的群组");
        return topIs(main, GroupsFragment.class);
    }

    private GroupDetailFragment detail(String name) {
        // My groups is a RecyclerView, and the detail loads asynchronously, so the group's name is
        // awaited.
        tapRow(myGroups().getView().findViewById(R.id.rv_group), name);
        GroupDetailFragment detail = topIs(main, GroupDetailFragment.class);
        waitFor(() -> name.equals(text(detail.getView(), R.id.tv_group_name)));
        return detail;
    }

    /** The picker's friend list, once loaded. */
    private ListView friends(ContactPickFragment pick, int n) {
        ListView list = pick.getView().findViewById(R.id.lv_contacts);
        // Waits until the adapter holds exactly n friends, so positions read after this are final.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list;
    }

    private static int position(ListView list, String name) {
        // The adapter items are FriendListEntity, and the returned index is the adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (name.equals(((FriendListEntity) list.getAdapter().getItem(i)).getUserName())) return i;
        throw new AssertionError("no friend " + name);
    }

    private static boolean ticked(ListView list, int i) {
        // A row view built fresh from the adapter shows the tick state no matter which rows are
        // laid out.
        return list.getAdapter().getView(i, null, list).findViewById(R.id.iv_check).isSelected();
    }

    private static void toggle(ListView list, int i) {
        // Only the position matters to the picker here, so no view is passed.
        list.performItemClick(null, i, i);
        idle();
    }

    /** The picker's 确定 with no new friend ticked says so. */
    private static void confirmWithNobodyNew(ContactPickFragment pick) {
        // Old toasts are cleared so that only the 确定 tap's toast ends the wait.
        ShadowToast.reset();
        rightTitle(pick.getView()).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertToast("请选择联系人");
    }

    // A group is made of the ticked friends and opens as a group chat; with nobody ticked the picker says so
    @Test
    public void createGroup() throws Exception {
        start();
        server.addFriendship(id(A), id(B));
        View decor = main.getWindow().getDecorView();
        tap(decor, R.id.mtv_msg);
        tapText(decor, "发起群聊");
        ContactPickFragment pick = topIs(main, ContactPickFragment.class);
        // A's only friend is B, so the picker has one row, at position 0.
        ListView list = friends(pick, 1);

        confirmWithNobodyNew(pick);

        toggle(list, position(list, "用户0002"));
        assertTrue(ticked(list, 0));
        rightTitle(pick.getView()).performClick();
        ChatHomeFragment chat = topIs(main, ChatHomeFragment.class);
        String groupId = chat.getArguments().getString("ease_id");
        // chat_type 2 marks a group chat.
        assertEquals(2, chat.getArguments().getInt("chat_type"));
        JsonObject group = groupSeenByB(groupId);
        // The new group gets the default name, a timestamp extension of the shown format, and a
        // 500-member limit, all as seen by B.
        assertEquals("教育学习群", group.get("groupName").getAsString());
        assertEquals(id(A), group.get("owner").getAsString());
        assertTrue(group.get("extension").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(500, group.get("maxUsers").getAsInt());
        waitFor(() -> "教育学习群".equals(title(chat)));
    }

    // A group's detail shows its name, creation time, member count and grid; the member page lists all; 进入群聊 opens the chat
    @Test
    public void groupDetailAndMembers() throws Exception {
        start();
        String group = groupOfB("周末学习群", id(A), id(C));
        GroupDetailFragment detail = detail("周末学习群");
        View v = detail.getView();
        // The creation time is the ext string given when B created the group.
        assertEquals("创建时间2024-05-01 09:30:00", text(v, R.id.tv_create_time));
        assertEquals("当前成员3人", text(v, R.id.tv_member_count));
        // The grid has one tile more than the three members.
        assertEquals(4, ((RecyclerView) v.findViewById(R.id.rv_group_member)).getAdapter().getItemCount());
        // A is not the owner, so there is no edit button and the action leaves instead of
        // dissolving.
        assertEquals(View.GONE, v.findViewById(R.id.iv_group_edit).getVisibility());
        assertEquals("退出该群", text(v, R.id.tv_group_action));

        tap(v, R.id.ll_group_member);
        GroupMemberFragment members = topIs(main, GroupMemberFragment.class);
        RecyclerView grid = members.getView().findViewById(R.id.rv_group_member);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
        // C leaves on the server while the member page is open, and the page updates to A and B
        // plus the extra tile.
        post("im/group/leave", imLogin(C, PW), "groupId", group); // C leaves meanwhile: the page shows who is left
        waitFor(() -> grid.getAdapter().getItemCount() == 3);

        // Back returns to the detail page, whose 进入群聊 opens the group chat.
        main.onBackPressed();
        idle();
        tap(topIs(main, GroupDetailFragment.class).getView(), R.id.tv_group_chat);
        ChatHomeFragment chat = topIs(main, ChatHomeFragment.class);
        waitFor(() -> "周末学习群".equals(title(chat)));
    }

    // The add tile opens the picker with members ticked and fixed; a new friend ticked joins, and the owner's client announces it
    @Test
    public void addMembers() throws Exception {
        start();
        server.addFriendship(id(A), id(B));
        server.addFriendship(id(A), id(C));
        String group = groupOfA("英语角", id(B));
        GroupDetailFragment detail = detail("英语角");
        RecyclerView grid = detail.getView().findViewById(R.id.rv_group_member);
        // With two members (A and B) the grid's index 2 is the add tile.
        row(grid, 2).performClick();
        idle();
        ContactPickFragment pick = topIs(main, ContactPickFragment.class);
        ListView list = friends(pick, 2);
        int bRow = position(list, "用户0002"), cRow = position(list, "用户0003");
        // B is already a member, so its row comes ticked and stays ticked after a tap.
        assertTrue(ticked(list, bRow));
        toggle(list, bRow);
        assertTrue(ticked(list, bRow));

        // With only existing members ticked, 确定 reports that nobody was chosen.
        confirmWithNobodyNew(pick);

        toggle(list, cRow);
        rightTitle(pick.getView()).performClick();
        topIs(main, GroupDetailFragment.class);
        // Adding C brings the server's count to 3, and the page follows.
        assertEquals(3, groupSeenByB(group).get("memberCount").getAsInt());
        waitFor(() -> "当前成员3人".equals(text(detail.getView(), R.id.tv_member_count)));
        // The join announcement reaches B as a message flagged em_join_group_message.
        JsonObject joined = nextMessage(bToken);
        assertEquals("用户0003：加入了群聊", joined.getAsJsonObject("body").get("text").getAsString());
        assertTrue(joined.getAsJsonObject("ext").get("em_join_group_message").getAsBoolean());
    }

    // Only the owner sees the rename button; the new name shows and reaches the server
    @Test
    public void renameGroup() throws Exception {
        start();
        String group = groupOfA("英语角", id(B));
        GroupDetailFragment detail = detail("英语角");
        tap(detail.getView(), R.id.iv_group_edit);
        View box = dialogView();
        // The rename dialog's input is the first child of the first child of its content view.
        EditText input = (EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) box.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The padded name is saved without the spaces, both on screen and on the server.
        input.setText(" 英语口语角 ");
        tapText(dialogView(), "确定");
        waitFor(() -> "英语口语角".equals(text(detail.getView(), R.id.tv_group_name)));
        assertEquals("英语口语角", groupSeenByB(group).get("groupName").getAsString());
    }

    // A member leaves a group and the owner dissolves one, each after confirming
    @Test
    public void leaveOrDissolveGroup() throws Exception {
        start();
        String joined = groupOfB("周末学习群", id(A));
        String owned = groupOfA("英语角", id(B));
        GroupDetailFragment detail = detail("周末学习群");
        assertEquals("退出该群", text(detail.getView(), R.id.tv_group_action));
        // Leaving and dissolving both go through a confirmation dialog, then return to my groups.
        tap(detail.getView(), R.id.tv_group_action);
        assertNotNull(findText(dialogView(), "是否确认退出该群"));
        tapText(dialogView(), "确定");
        GroupsFragment groups = topIs(main, GroupsFragment.class);
        // After A leaves, only B remains.
        assertEquals(1, groupSeenByB(joined).get("memberCount").getAsInt());

        tapRow(groups.getView().findViewById(R.id.rv_group), "英语角");
        GroupDetailFragment mine = topIs(main, GroupDetailFragment.class);
        // As owner, A sees 解散该群 and the edit button.
        waitFor(() -> "解散该群".equals(text(mine.getView(), R.id.tv_group_action)));
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.iv_group_edit).getVisibility());
        tap(mine.getView(), R.id.tv_group_action);
        assertNotNull(findText(dialogView(), "是否确认解散该群"));
        tapText(dialogView(), "确定");
        topIs(main, GroupsFragment.class);
        // The dissolved group no longer appears among B's groups.
        assertNull(groupSeenByB(owned));
    }

    // My groups lists name and description, says 暂无群聊 when there are none, and a row opens the detail
    @Test
    public void browseMyGroups() throws Exception {
        start();
        GroupsFragment groups = myGroups();
        RecyclerView list = groups.getView().findViewById(R.id.rv_group);
        // With no groups, the list shows 暂无群聊.
        waitFor(() -> findText(layout(list), "暂无群聊") != null);

        groupOfB("周末学习群", id(A));
        ((PullRefreshLayout) groups.getView().findViewById(R.id.pr_layout)).autoRefresh();
        // Pulling to refresh loads B's new group with its description and removes the placeholder.
        waitFor(() -> findText(layout(list), "周末学习群") != null);
        assertNotNull(findText(list, "一起学习"));
        assertNull(findText(list, "暂无群聊"));
        tapRow(list, "周末学习群");
        GroupDetailFragment detail = topIs(main, GroupDetailFragment.class);
        waitFor(() -> "周末学习群".equals(text(detail.getView(), R.id.tv_group_name)));
    }
}
