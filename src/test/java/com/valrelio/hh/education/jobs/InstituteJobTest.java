/*
 * Drives the institute screens end to end under Robolectric against the test back end. Most tests
 * start the main activity and go through openArtCentre to the detail screen, then check what the
 * detail, full course list, news list and followed-news screens show. After a tap, they check what
 * the back end has recorded. Tests that follow an institute first register and log in their own
 * phone number, so follow state starts empty for them. Read counts are checked both through the
 * API, by newsQuantity, and on screen after going back, because opening an article raises its
 * count by one.
 */
package com.valrelio.hh.education.jobs;

import android.Manifest;
import android.content.Intent;

import com.valrelio.hh.education.R;
import com.valrelio.hh.education.model.ArticleListEntity;
import com.valrelio.hh.education.model.FollowListEntity;
import com.valrelio.hh.education.model.MultiPageEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.institute.ArticleListFragment;
import com.valrelio.hh.education.ui.institute.CourseDetailFragment;
import com.valrelio.hh.education.ui.institute.CourseMoreFragment;
import com.valrelio.hh.education.ui.institute.FollowMsgFragment;
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment;
import com.valrelio.hh.education.ui.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An institute's detail, following it, its courses and news, and news of followed institutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class InstituteJobTest extends CatalogJobSupport {

    /**
     * Shared start for most tests: taps the institute on the home screen and asserts that the
     * detail screen is on top and shows the right name, so a broken navigation fails here rather
     * than in a later step; returns the same activity so calls can be chained.
     */
    private MainActivity openArtCentre(MainActivity main) {
        tapText(home(main), "星河艺术中心");
        topIs(main, InstituteDetailFragment.class);
        assertShown(main, R.id.tv_institute_name, "星河艺术中心");
        return main;
    }

    @Test
    public void viewInstituteDetail() {
        MainActivity main = openArtCentre(startMain());
        assertEquals("星河艺术中心拥有独立琴房与画室，开设钢琴、美术等课程。", text(screen(main), R.id.tv_institute_summary));
        assertEquals("0571-88000002", text(screen(main), R.id.tv_institute_phone));
        assertEquals("西湖大道20号", text(screen(main), R.id.tv_institute_address));
        assertFalse(screen(main).findViewById(R.id.tv_institute_follow).isSelected());
        assertEquals("20人学过", inRow(main, "钢琴入门小组课", R.id.tv_studied_count));
        // The detail header shows only some courses; 创意美术体验课 is absent here and is reached through
        // the full course list in browseAllCoursesOfInstitute.
        assertNull(find(screen(main), "创意美术体验课"));
        assertEquals("20阅读", inRow(main, "学员画展开幕", R.id.tv_read_count));
        // The call permission is granted before tapping the phone number; the test then expects
        // the 呼叫 confirmation to start an ACTION_CALL intent whose data is tel: followed by the
        // shown number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(screen(main), R.id.tv_institute_phone);
        tapOn(find(dialogView(), "呼叫"));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88000002", call.getDataString());
        tapText(main, "钢琴入门小组课");
        topIs(main, CourseDetailFragment.class);
        assertShown(main, R.id.tv_course_name, "钢琴入门小组课");
    }

    @Test
    public void followAndUnfollowInstitute() {
        // A fresh user, so the followed list starts empty; the API check below expects exactly one
        // followed agency with id 2, the same agency whose news newsQuantity reads for the art
        // centre.
        registerUser("13900100014", "pass14");
        MainActivity main = startMain();
        logIn("13900100014", "pass14");
        openArtCentre(main);
        tap(screen(main), R.id.tv_institute_follow);
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(main).findViewById(R.id.tv_institute_follow).isSelected());
        // Confirms that the follow reached the back end, not just that the button's selected state
        // changed.
        MultiPageEntity<FollowListEntity> follows = api().listFollowedAgencies(1).blockingFirst().getData();
        assertEquals(1, follows.getList().size());
        assertEquals(2, follows.getList().get(0).getAgencyId());

        // A second tap on the same view toggles back; the toast text tells which way the toggle
        // went.
        tap(screen(main), R.id.tv_institute_follow);
        waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen(main).findViewById(R.id.tv_institute_follow).isSelected());
        assertTrue(api().listFollowedAgencies(1).blockingFirst().getData().getList().isEmpty());
    }

    @Test
    public void browseAllCoursesOfInstitute() {
        MainActivity main = openArtCentre(startMain());
        tap(screen(main), R.id.ll_course_more);
        topIs(main, CourseMoreFragment.class);
        // Counts for the course missing from the header come from the full list; 0人已评价 means it
        // has no reviews yet.
        assertEquals("0人已评价", inRow(main, "创意美术体验课", R.id.tv_course_comment));
        assertEquals("8人学过", inRow(main, "创意美术体验课", R.id.tv_studied_count));
        assertNotNull(waitText(main, "钢琴入门小组课"));
        tapText(main, "创意美术体验课");
        topIs(main, CourseDetailFragment.class);
        assertShown(main, R.id.tv_course_name, "创意美术体验课");
    }

    @Test
    public void readInstituteNews() {
        // The news list reached through 更多 shows each article's summary under its title.
        MainActivity main = openArtCentre(startMain());
        tap(screen(main), R.id.ll_article_more);
        topIs(main, ArticleListFragment.class);
        assertEquals("春季学员作品展在中心一楼展出。", inRow(main, "学员画展开幕", R.id.tv_article_summary));
        tapText(main, "学员画展开幕");
        WebViewFragment reader = topIs(main, WebViewFragment.class);
        // The reader loads the article as HTML data with a base URL; the test waits for that load
        // before reading the markup it was given.
        waitFor(() -> shadowOf(reader.getMContent()).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(reader.getMContent()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>学员画展开幕</h3>") && html.contains("星河艺术中心") && html.contains("<p>展期两周，欢迎参观。</p>"));
        // Opening the article raises its back-end read count from 20 to 21; the test waits for
        // that before going back, then expects the list row to show 21阅读.
        waitFor(() -> newsQuantity(2, "学员画展开幕") == 21);
        back(main);
        assertEquals("21阅读", inRow(main, "学员画展开幕", R.id.tv_read_count));
    }

    @Test
    public void readNewsOfFollowedInstitutes() {
        registerUser("13900100017", "pass17");
        MainActivity main = startMain();
        logIn("13900100017", "pass17");
        // Follows agency 1 through the API rather than the UI, so the followed-news screen has
        // exactly that institute's news to show.
        assertTrue(api().likeAgency(1).blockingFirst().isSuccess());
        tapTab(main, R.id.mtv_msg);
        tapText(main, "关注消息");
        topIs(main, FollowMsgFragment.class);
        assertEquals("晨曦语言学校", inRow(main, "外教见面会回顾", R.id.tv_institute_name));
        assertEquals("35阅读", inRow(main, "外教见面会回顾", R.id.tv_read_count));
        assertNotNull(waitText(main, "英语绘本推荐"));
        // News of the art centre, which this user does not follow, must not appear in the followed
        // feed.
        assertNull(find(screen(main), "学员画展开幕"));
        tapText(main, "英语绘本推荐");
        topIs(main, WebViewFragment.class);
        // Reading 英语绘本推荐 is expected to raise its count at agency 1 to 13.
        waitFor(() -> newsQuantity(1, "英语绘本推荐") == 13);
    }

    /** The read count of a news item, as the back end has it. */
    private static int newsQuantity(int agencyId, String title) {
        // Scans only the first page of the agency's news for an exact title match; it returns -1
        // when the title is absent, which matches none of the counts waited for, so waitFor keeps
        // polling.
        for (ArticleListEntity a : api().listNews(agencyId, 1).blockingFirst().getData().getList()) if (title.equals(a.getNewsTitle())) return a.getNewsQuantity();
        return -1;
    }
}
