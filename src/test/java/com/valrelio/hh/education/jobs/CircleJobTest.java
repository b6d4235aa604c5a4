/*
 * Tests the friend circle feed and the 多彩生活 list: paging, category filters, likes, comments and
 * replies, deleting a post, changing the cover and publishing. Each test logs in through
 * FriendJobSupport, which sets `me`, adds friendships on the fake server, opens an entry from the
 * Mine tab and works the FriendCircleFragment's rows. The results are then checked on the server
 * through the app's own ApiService calls, made blocking with blockingFirst and run under the
 * logged-in user. Row lookups only search rows the RecyclerView currently has attached, so they
 * see what is on screen and not scrolled-off items.
 */
package com.valrelio.hh.education.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hjq.permissions.Permission;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserDataManager;
import com.valrelio.hh.education.api.ApiManager;
import com.valrelio.hh.education.model.DynamicListEntity;
import com.valrelio.hh.education.ui.CropAvatarActivity;
import com.valrelio.hh.education.ui.friend.AllowViewFragment;
import com.valrelio.hh.education.ui.friend.FriendCircleFragment;
import com.valrelio.hh.education.ui.friend.IssueClassifyFragment;
import com.valrelio.hh.education.ui.friend.IssueDynamicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend circle and 多彩生活, likes, comments and replies, deleting a post, the cover, publishing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleJobTest extends FriendJobSupport {
    // Seed posts: 1 by 10004 陈小宇 (type 3, liked by and replied to by 10003 张妈妈), 3 by 10001 王思远.
    private static final String XIAOYU_POST = "今天第一次写出了会动的小猫！";

    /** Logs in as a new user who is a friend of 10001 and 10004, and opens Mine → the entry. */
    private FriendCircleFragment open(String phone, int entry) {
        // Friendships can only be added once logInAs has set `me`, and they have to exist before
        // the feed loads so the friends' posts appear.
        logInAs(phone);
        server.addFriendship(me, "10001");
        server.addFriendship(me, "10004");
        return reopen(entry);
    }

    /**
     * Opens the given entry from the Mine tab and asserts the circle screen is on top.
     */
    private FriendCircleFragment reopen(int entry) {
        fromMine(entry);
        return topIs(main, FriendCircleFragment.class);
    }

    private static RecyclerView list(FriendCircleFragment circle) {
        return circle.getView().findViewById(R.id.rv_friend_circle);
    }

    /** The shown row whose text (or any of its texts) is the given one, once it is there. */
    private static View row(RecyclerView rv, String text) {
        // A one-element array lets the lambda hand back the row it found, because a lambda can
        // only assign to an effectively final variable through something like this.
        View[] found = new View[1];
        waitFor(() -> (found[0] = item(rv, text)) != null);
        return found[0];
    }

    private static View item(RecyclerView rv, String text) {
        // Checks only attached children, so a row scrolled out of view counts as absent and the
        // method returns null.
        for (int i = 0; i < rv.getChildCount(); i++) if (findText(rv.getChildAt(i), text) != null) return rv.getChildAt(i);
        return null;
    }

    /** The post texts the circle shows, top to bottom. */
    private static List<String> posts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows without post text, such as the empty or end-of-list rows, are skipped.
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_dynamic_content);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** A post as the server gives it to the logged-in user (the app's own call). */
    private static DynamicListEntity serverPost(String userId, String article) {
        // Reads only the first page of that user's posts, so a post beyond it is reported as null,
        // just like a deleted one.
        for (DynamicListEntity d : ApiManager.instance.getApiService().getUserData(userId, null, 1).blockingFirst().getData().getList())
            if (article.equals(d.getContent())) return d;
        return null;
    }

    /** In the photo dialog: album, the picked photo, then the crop screen's OK; its answer goes back to the screen. */
    private void pickAndCropPhoto() throws Exception {
        // The album needs the storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.STORAGE);
        tap(dialogView(), R.id.tv_start_album);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream os = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The picked photo leads straight to the crop screen.
        Intent crop = nextStarted();
        assertEquals(CropAvatarActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is built by hand from the started intent, and its result code and intent
        // are passed back to main as that screen's answer.
        CropAvatarActivity cropScreen = Robolectric.buildActivity(CropAvatarActivity.class, crop).setup().get();
        idle();
        cropScreen.findViewById(R.id.tv_crop_ok).performClick();
        shadowOf(main).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        idle();
    }

    @Test
    public void browseFriendCircleAndColourfulLife() throws Exception {
        String xiaoyuToken = tokenOf("13800000004");
        // Eleven extra posts by user 10004, on top of the seed posts, push the feed past one page.
        for (int i = 1; i <= 11; i++) post("app/User/ReleaseCircle", xiaoyuToken, "article", "第" + i + "天", "type", "1", "shield", "0", "images", "");
        FriendCircleFragment circle = open("13900140011", R.id.ll_my_circle);
        RecyclerView rv = list(circle);
        // The header shows the new user's own name.
        assertEquals("用户0011", text(circle.getView(), R.id.tv_user_name));
        row(rv, "第11天");
        assertEquals("陈小宇", text(row(rv, "第11天"), R.id.tv_user_name));
        // Others' posts have no delete button.
        assertFalse(row(rv, "第11天").findViewById(R.id.tv_dynamic_delete).isShown());
        // the next page comes when the list's end comes into view: 13 posts, newest first
        waitFor(() -> {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            return item(rv, "没有更多数据了") != null;
        });
        assertEquals(14, rv.getAdapter().getItemCount());
        assertNotNull(item(rv, XIAOYU_POST));
        // The seed post carries two images.
        assertEquals(2, ((RecyclerView) item(rv, XIAOYU_POST).findViewById(R.id.rv_dynamic_image)).getAdapter().getItemCount());
        circle.pop();
        waitFor(() -> main.findViewById(R.id.mtv_mine).isShown());

        // Arguments are the text, the images, the visibility and the category; the 知识学习 filter and
        // the publish test below both tie category 3 to 知识学习.
        ApiManager.instance.getApiService().releaseCircle("去公园散步", "", 0, 1).blockingFirst();
        ApiManager.instance.getApiService().releaseCircle("背了二十个单词", "", 0, 3).blockingFirst();
        FriendCircleFragment life = reopen(R.id.ll_my_life);
        RecyclerView lifeRows = list(life);
        row(lifeRows, "去公园散步");
        // Newest first: the category 3 post was released after the category 1 one.
        assertEquals("[背了二十个单词, 去公园散步]", posts(lifeRows).toString());
        RecyclerView chips = life.getView().findViewById(R.id.rv_dynamic_classify);
        assertEquals(6, chips.getAdapter().getItemCount());
        item(chips, "知识学习").performClick();
        // The 知识学习 chip keeps only the category 3 post.
        waitFor(() -> posts(lifeRows).toString().equals("[背了二十个单词]"));
        item(chips, "爱好特长").performClick();
        // A category with no posts shows the empty row.
        waitFor(() -> item(lifeRows, "暂无动态") != null);
    }

    @Test
    public void likeOrUnlikePost() {
        FriendCircleFragment circle = open("13900140012", R.id.ll_my_circle);
        RecyclerView rv = list(circle);
        TextView likes = row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count);
        // The seed post starts with one like from user 10003, and the current user has not liked
        // it.
        assertEquals("1", likes.getText().toString());
        assertFalse(likes.isSelected());
        likes.performClick();
        // The new count comes from the server's answer, so the check waits for it.
        waitFor(() -> "2".equals(((TextView) row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count)).getText().toString()));
        assertTrue(row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count).isSelected());
        // getLike reports whether the logged-in user has liked the post.
        assertTrue(serverPost("10004", XIAOYU_POST).getLike());
        row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count).performClick();
        waitFor(() -> "1".equals(((TextView) row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count)).getText().toString()));
        assertFalse(row(rv, XIAOYU_POST).findViewById(R.id.tv_like_count).isSelected());
        assertFalse(serverPost("10004", XIAOYU_POST).getLike());
        // Unliking brings the count back to the single seed like.
        assertEquals(1, serverPost("10004", XIAOYU_POST).getLikeCount());
    }

    @Test
    public void commentOnPostOrReplyToComment() {
        FriendCircleFragment circle = open("13900140013", R.id.ll_my_circle);
        View v = circle.getView();
        RecyclerView rv = list(circle);
        row(rv, XIAOYU_POST).findViewById(R.id.tv_comment_count).performClick();
        idle();
        assertTrue(v.findViewById(R.id.ll_issue_reply).isShown());
        // A tap on the comment count opens the reply bar in plain comment mode.
        assertEquals("评论", ((EditText) v.findViewById(R.id.et_reply_content)).getHint().toString());
        type(v.findViewById(R.id.et_reply_content), "  ");
        v.findViewById(R.id.tv_reply_submit).performClick();
        idle();
        // A blank comment is not sent: the count stays at the seed's one reply.
        assertEquals(1, serverPost("10004", XIAOYU_POST).getCommentCount());
        type(v.findViewById(R.id.et_reply_content), "好厉害");
        v.findViewById(R.id.tv_reply_submit).performClick();
        waitFor(() -> "2".equals(text(row(rv, XIAOYU_POST), R.id.tv_comment_count)));
        DynamicListEntity post = serverPost("10004", XIAOYU_POST);
        // Index 1 is the new comment, after the seed reply. A plain comment is addressed to the
        // post's author and is not marked as an answer.
        assertEquals("好厉害", post.getList().get(1).getContent());
        assertEquals("10004", post.getList().get(1).getToId());
        assertFalse(post.getList().get(1).getAnswer());

        RecyclerView replies = row(rv, XIAOYU_POST).findViewById(R.id.rv_dynamic_reply);
        assertEquals(2, replies.getAdapter().getItemCount());
        // Tapping an existing reply switches the bar to answering that reply's writer, and the
        // hint shows who that is.
        replies.getChildAt(0).performClick();
        idle();
        assertEquals("回复张妈妈:", ((EditText) v.findViewById(R.id.et_reply_content)).getHint().toString());
        type(v.findViewById(R.id.et_reply_content), "谢谢夸奖");
        v.findViewById(R.id.tv_reply_submit).performClick();
        waitFor(() -> "3".equals(text(row(rv, XIAOYU_POST), R.id.tv_comment_count)));
        post = serverPost("10004", XIAOYU_POST);
        assertEquals("谢谢夸奖", post.getList().get(2).getContent());
        // The answer goes to the writer of the tapped reply, user 10003, and is marked as an
        // answer.
        assertEquals("10003", post.getList().get(2).getToId());
        assertTrue(post.getList().get(2).getAnswer());
    }

    @Test
    public void deleteMyPost() {
        logInAs("13900140014");
        server.addFriendship(me, "10004");
        // The post is released through the API before the circle opens, so it appears on the first
        // load.
        ApiManager.instance.getApiService().releaseCircle("我的第一条动态", "", 0, 1).blockingFirst();
        FriendCircleFragment circle = reopen(R.id.ll_my_circle);
        RecyclerView rv = list(circle);
        row(rv, XIAOYU_POST);
        assertFalse(row(rv, XIAOYU_POST).findViewById(R.id.tv_dynamic_delete).isShown());
        View delete = row(rv, "我的第一条动态").findViewById(R.id.tv_dynamic_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        idle();
        assertNotNull(findText(dialogView(), "是否确认删除该条动态"));
        tapText(dialogView(), "确定");
        // The row is removed once the server confirms the deletion.
        waitFor(() -> item(rv, "我的第一条动态") == null);
        assertEquals("[" + XIAOYU_POST + "]", posts(rv).toString());
        // The deleted post is no longer returned by the server.
        assertNull(serverPost("0", "我的第一条动态"));
    }

    @Test
    public void changeCircleCover() throws Exception {
        FriendCircleFragment circle = open("13900140015", R.id.ll_my_circle);
        tap(circle.getView(), R.id.iv_circle_cover);
        pickAndCropPhoto();
        // String.valueOf turns a null cover into "null", so the wait keeps going until the
        // uploaded file URL has been stored.
        waitFor(() -> String.valueOf(UserDataManager.INSTANCE.getCurrentUser().getBgImage()).startsWith(server.baseUrl() + "/files/"));
        String cover = UserDataManager.INSTANCE.getCurrentUser().getBgImage();
        // The local user record and the server agree on the new cover.
        assertEquals(cover, ApiManager.instance.getApiService().getUserInfo().blockingFirst().getData().getBgImage());
    }

    @Test
    public void publishPostWithPhotos() throws Exception {
        FriendCircleFragment circle = open("13900140016", R.id.ll_my_circle);
        // Marks user 10004 as family, which decides who can see the "parents only" post below.
        ApiManager.instance.getApiService().updateFriendType("10004", 1).blockingFirst();
        tapText(circle.getView(), "发布");
        IssueDynamicFragment issue = topIs(main, IssueDynamicFragment.class);
        View v = issue.getView();
        tapText(v, "发布");
        // Publishing with no text is refused with a toast.
        assertToast("请输入发布内容");

        RecyclerView photos = v.findViewById(R.id.rv_select_photo);
        // The photo grid starts with just its add cell.
        waitFor(() -> photos.getChildCount() == 1);
        tap(photos.getChildAt(0), R.id.iv_add_photo);
        pickAndCropPhoto();
        // Two items: the cropped photo plus the add cell.
        waitFor(() -> photos.getAdapter().getItemCount() == 2);

        tap(v, R.id.fl_issue_classify);
        RecyclerView classes = topIs(main, IssueClassifyFragment.class).getView().findViewById(R.id.rv_issue_classify);
        row(classes, "知识学习").performClick();
        // Choosing a category closes its page and fills in the label on the publish screen.
        waitFor(() -> top(main) == issue && text(v, R.id.tv_issue_classify).equals("知识学习"));
        tap(v, R.id.fl_allow_view);
        RecyclerView views = topIs(main, AllowViewFragment.class).getView().findViewById(R.id.rv_allow_view);
        row(views, "仅家长可见").performClick();
        waitFor(() -> top(main) == issue && text(v, R.id.tv_allow_view).equals("仅家长可见"));

        type(v.findViewById(R.id.et_issue_content), "第一次画水彩");
        tapText(v, "发布");
        // A successful publish returns to the circle and shows a success dialog.
        waitFor(() -> top(main) == circle);
        assertNotNull(findText(dialogView(), "发布成功"));
        ((com.renvafen.pullrefresh.PullRefreshLayout) circle.getView().findViewById(R.id.pr_layout)).autoRefresh();
        assertEquals(1, ((RecyclerView) row(list(circle), "第一次画水彩").findViewById(R.id.rv_dynamic_image)).getAdapter().getItemCount());
        DynamicListEntity post = serverPost("0", "第一次画水彩");
        assertEquals(3, post.getType());
        // Exactly one uploaded file URL, with no comma-separated second one; the dots in the base
        // URL are escaped for the regex.
        assertTrue(post.getImages(), post.getImages().matches(server.baseUrl().replace(".", "\\.") + "/files/[^,]+"));
        // 仅家长可见: 陈小宇, whom I put as family, sees it; 王思远 does not
        assertTrue(post("app/Circle/GetCircleByUser", tokenOf("13800000004"), "type", "0").toString().contains("第一次画水彩"));
        assertFalse(post("app/Circle/GetCircleByUser", tokenOf("13800000001"), "type", "0").toString().contains("第一次画水彩"));
    }
}
