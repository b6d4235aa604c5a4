/*
 * Tests the course detail screen and the pages reached from it (videos, reviews, rating,
 * collecting, group-buy records) along with the quality-course list, against the catalog seeded by
 * CatalogJobSupport. Most tests open a course from Home through its institute and then read views
 * of the top screen, or check the server's state through api(). The class runs on a tall 400×1600
 * dp screen so the long detail page is laid out in a single screen, and the isShown checks depend
 * on that layout.
 */
package com.valrelio.hh.education.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvafen.videoplayer.JCVideoPlayer;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.model.CourseReplyEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.institute.CourseDetailFragment;
import com.valrelio.hh.education.ui.institute.CoursePlayFragment;
import com.valrelio.hh.education.ui.institute.CourseQualityFragment;
import com.valrelio.hh.education.ui.institute.GroupRecordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A course's detail, videos, reviews, rating, collecting, group-buy participants; quality courses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CourseJobTest extends CatalogJobSupport {

    /** Home, then the institute's row, then the course's row on the institute's page. */
    private MainActivity openCourse(MainActivity main, String institute, String course) {
        // The first tap opens the institute's page and the second opens the course on it; then the
        // detail screen and its course name are checked.
        tapText(home(main), institute);
        tapText(main, course);
        topIs(main, CourseDetailFragment.class);
        assertShown(main, R.id.tv_course_name, course);
        return main;
    }

    private static boolean shown(MainActivity main, int id) {
        // isShown is true only when the view and all its ancestors are visible.
        return screen(main).findViewById(id).isShown();
    }

    @Test
    public void viewCourseDetail() {
        MainActivity main = openCourse(startMain(), "星河艺术中心", "钢琴入门小组课");
        assertEquals("星河艺术中心", text(screen(main), R.id.tv_institute_name));
        assertEquals("讲师：林老师", text(screen(main), R.id.tv_course_lecturer));
        assertEquals("20人学过", text(screen(main), R.id.tv_studied_count));
        assertEquals("0人已评价", text(screen(main), R.id.tv_course_comment));
        assertEquals("¥699.0", text(screen(main), R.id.tv_course_price));
        assertTrue(text(screen(main), R.id.tv_institute_distance).endsWith("公里"));
        // The group course needs three people and none have joined yet, so the total and remaining
        // counts are both 3.
        assertEquals("3", text(screen(main), R.id.tv_total_person));
        assertEquals("3", text(screen(main), R.id.tv_stay_person));
        assertEquals("参与团购(¥399.0)", text(screen(main), R.id.tv_course_buy));
        assertTrue(shown(main, R.id.tv_alone_buy));
        assertNotNull(waitText(main, "三人小组，识谱与基础指法。"));
        // Two backs return to Home: one leaves the detail page, the other leaves the institute
        // page.
        back(main);
        back(main);

        openCourse(main, "晨曦语言学校", "少儿英语启蒙");
        // A course priced as a range has no group buy, so its buy button reads as a plain purchase
        // and the group views are hidden.
        assertEquals("¥800.0-¥1500.0", text(screen(main), R.id.tv_course_price));
        assertEquals("购买课程", text(screen(main), R.id.tv_course_buy));
        assertFalse(shown(main, R.id.ll_group_buy));
        assertFalse(shown(main, R.id.tv_alone_buy));
    }

    @Test
    public void watchCourseVideos() {
        MainActivity main = openCourse(startMain(), "晨曦语言学校", "少儿英语启蒙");
        tapText(main, "视频回顾");
        assertNotNull(waitText(main, "情景对话：在超市"));
        tapText(main, "字母歌");
        CoursePlayFragment player = topIs(main, CoursePlayFragment.class);
        assertShown(main, R.id.tv_course_name, "字母歌");
        assertEquals("1201次播放", text(screen(main), R.id.tv_play_count));
        // The player is given the first video's file from the test server.
        assertEquals(server.baseUrl() + "/video/1.mp4", urlOf(player.getView().findViewById(R.id.mVideoPlayer)));
        View recommended = screen(main).findViewById(R.id.rv_course_video);
        waitFor(() -> find(recommended, "字母歌") != null);
        // The recommended list under the player holds the playing video but not the other one.
        assertNull(find(recommended, "情景对话：在超市"));
    }

    private static String urlOf(JCVideoPlayer player) {
        try {
            // Reads the player's private url field; a reflection failure becomes an
            // AssertionError, so the test fails without the method declaring any checked
            // exception.
            java.lang.reflect.Field url = JCVideoPlayer.class.getDeclaredField("url");
            url.setAccessible(true);
            return (String) url.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readCourseReviews() {
        MainActivity main = openCourse(startMain(), "晨曦语言学校", "少儿英语启蒙");
        tapText(main, "用户评价");
        assertEquals("张妈妈", inRow(main, "孩子很喜欢外教，发音进步明显。", R.id.tv_user_name));
        assertEquals("2024-06-01 20:10:00", inRow(main, "孩子很喜欢外教，发音进步明显。", R.id.tv_reply_time));
        assertEquals("机构回复: 感谢您的认可！", inRow(main, "孩子很喜欢外教，发音进步明显。", R.id.tv_reply_content));
        // No reply button for this user, who has not bought the course.
        assertFalse(shown(main, R.id.tv_course_reply));
        // One back returns to the institute page, where the other course is listed.
        back(main);
        tapText(main, "日语五十音速成");
        tapText(main, "用户评价");
        assertNotNull(waitText(main, "暂无评价"));
    }

    @Test
    public void rateAndReviewCourse() {
        registerUser("13900100021", "pass21");
        MainActivity main = startMain();
        logIn("13900100021", "pass21");
        // Buys course 2 for the new user first, which makes the review button appear.
        buy(UserPrefs.Companion.getInstance().getUserToken(), "app/AppPay", "subjectId", "2", "offsetId", "0", "offerId", "0", "specId", "3", "payType", "1");
        openCourse(main, "晨曦语言学校", "日语五十音速成");
        tapText(main, "用户评价");
        waitFor(() -> shown(main, R.id.tv_course_reply));
        tap(screen(main), R.id.tv_course_reply);
        View dialog = dialogView();
        RecyclerView stars = dialog.findViewById(R.id.rv_reply_rating);
        // Waits until the star row has bound position 3; tapping it gives a rating of 4.
        waitFor(() -> stars.findViewHolderForAdapterPosition(3) != null);
        stars.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The surrounding spaces are trimmed before saving, as the stored text shows.
        type(dialog.findViewById(R.id.et_reply_content), "  发音讲得清楚 ");
        tap(dialog, R.id.tv_dialog_submit);
        // The dialog closes once the review has been submitted.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<CourseReplyEntity> replies = api().listEvaluations(2, 1).blockingFirst().getData().getList();
        assertEquals(1, replies.size());
        assertEquals(4, replies.get(0).getRating());
        assertEquals("发音讲得清楚", replies.get(0).getCommentText());
    }

    @Test
    public void collectAndUncollectCourse() {
        registerUser("13900100022", "pass22");
        MainActivity main = startMain();
        logIn("13900100022", "pass22");
        openCourse(main, "晨曦语言学校", "少儿英语启蒙");
        tap(screen(main), R.id.ll_course_collect);
        // Each tap toggles the collection, and the toast and the selected state follow the
        // server's answer.
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(main).findViewById(R.id.ll_course_collect).isSelected());
        // The collected list holds exactly this course, id 1.
        assertEquals(1, api().listCollectedSubjects(1).blockingFirst().getData().getList().get(0).getSubjectId());
        tap(screen(main), R.id.ll_course_collect);
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen(main).findViewById(R.id.ll_course_collect).isSelected());
        assertTrue(api().listCollectedSubjects(1).blockingFirst().getData().getList().isEmpty());
    }

    @Test
    public void seeGroupBuyParticipants() {
        // Another user joins the group buy of course 3, so its remaining count drops from 3 to 2
        // and one participant record appears.
        buy(tokenOf("13800000003"), "app/PayGroupBy", "subjectId", "3", "payType", "1");
        MainActivity main = openCourse(startMain(), "星河艺术中心", "钢琴入门小组课");
        assertEquals("2", text(screen(main), R.id.tv_stay_person));
        waitFor(() -> shown(main, R.id.iv_group_record));
        assertEquals(1, ((RecyclerView) screen(main).findViewById(R.id.rv_group_record)).getAdapter().getItemCount());
        // Tapping the group-buy area opens the participant list, which shows the buyer.
        tap(screen(main), R.id.ll_group_buy);
        topIs(main, GroupRecordFragment.class);
        assertNotNull(waitText(main, "张妈妈"));
    }

    @Test
    public void browseQualityCourses() {
        MainActivity main = startMain();
        tapTab(main, R.id.mtv_adviser);
        tapText(main, "综合素质");
        topIs(main, CourseQualityFragment.class);
        // Group courses offer joining the group, and other courses offer booking.
        assertEquals("立即参团", inRow(main, "钢琴入门小组课", R.id.tv_course_make));
        assertEquals("立即预约", inRow(main, "创意美术体验课", R.id.tv_course_make));
        assertNotNull(waitText(main, "思维数学"));
        // The quality list holds only some of the courses.
        assertNull(find(screen(main), "少儿英语启蒙"));
        tapText(main, "钢琴入门小组课");
        topIs(main, CourseDetailFragment.class);
        assertShown(main, R.id.tv_course_name, "钢琴入门小组课");
        // Opened from this list, the detail page shows no distance and no solo-buy button.
        assertFalse(shown(main, R.id.tv_institute_distance));
        assertFalse(shown(main, R.id.tv_alone_buy));
    }

}
