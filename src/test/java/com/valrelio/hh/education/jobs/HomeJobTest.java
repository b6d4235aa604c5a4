/*
 * Covers the home page and what it opens, on a 400dp by 1600dp screen: nearby institutes with
 * distances, banners, location and city choice, notices, course categories, search with history,
 * and the full institute list. The catalog comes from the test server's seed data, and the device
 * location comes from the location client, which tests can move with setLocation. The tests start
 * from the Home tab, navigate with taps, and check the top fragment and the text in its rows
 * through CatalogJobSupport's helpers.
 */
package com.valrelio.hh.education.jobs;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.valrelio.hh.education.EduApplication;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.adapter.BannerAdapter;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.adviser.AdviserDetailFragment;
import com.valrelio.hh.education.ui.institute.CourseClassifyFragment;
import com.valrelio.hh.education.ui.institute.CourseDetailFragment;
import com.valrelio.hh.education.ui.institute.CourseSearchFragment;
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment;
import com.valrelio.hh.education.ui.institute.InstituteListFragment;
import com.valrelio.hh.education.ui.institute.SelectCityFragment;
import com.valrelio.hh.education.ui.main.MainFragment;
import com.valrelio.hh.education.ui.message.NoticeListFragment;
import com.valrelio.hh.education.ui.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page near me, its banners, location, notices, categories, search and institutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class HomeJobTest extends CatalogJobSupport {

    @Test
    public void browseHomePageNearMe() {
        MainActivity main = home(startMain());
        // The starting location resolves to this place and sets the app's city to 杭州市.
        assertShown(main, R.id.tv_location_name, "晨曦广场");
        assertEquals("杭州市", EduApplication.Companion.getInstance().getCity());
        assertNotNull(waitText(main, "语言培训"));
        assertNotNull(waitText(main, "科学思维"));
        assertNotNull(waitText(main, "公告：暑期课程报名开始"));
        ViewPager banners = screen(main).findViewById(R.id.vp_index_loop);
        waitFor(() -> banners.getAdapter() != null);
        // getRealCount is the number of distinct banners, three here.
        assertEquals(3, ((BannerAdapter) banners.getAdapter()).getRealCount());
        // A distance under a kilometre shows whole metres; a farther one shows kilometres with two
        // decimals.
        assertTrue(inRow(main, "晨曦语言学校", R.id.tv_institute_distance).matches("\\d+米"));
        assertTrue(inRow(main, "启航科学馆", R.id.tv_institute_distance).matches("\\d+\\.\\d\\d公里"));
        assertEquals("少儿英语与日语小班教学", inRow(main, "晨曦语言学校", R.id.tv_institute_summary));

        // logged in, the message icon gets a red dot for the unread welcome message once Home shows again
        assertFalse(screen(main).findViewById(R.id.dl_message_dot).isShown());
        // After registering and logging in, leaving Home and coming back makes it reload, and the
        // unread welcome message lights the dot.
        registerUser("13900100006", "pass06");
        logIn("13900100006", "pass06");
        tap(screen(main), R.id.ll_home_search);
        back(main);
        waitFor(() -> screen(main).findViewById(R.id.dl_message_dot).isShown());
    }

    @Test
    public void openBanner() {
        MainActivity main = home(startMain());
        ViewPager pager = screen(main).findViewById(R.id.vp_index_loop);
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        Set<String> opened = new HashSet<>();
        // At most 8 taps, stopping once all three kinds of target are seen; each pass taps the
        // banner in view, records what opened, returns to Home and moves on one page.
        for (int i = 0; i < 8 && opened.size() < 3; i++) {
            tapOn(shownPage(pager));
            if (top(main) instanceof InstituteDetailFragment) opened.add("institute " + waitText(main, "晨曦语言学校").getText());
            if (top(main) instanceof CourseDetailFragment) opened.add("course " + waitText(main, "钢琴入门小组课").getText());
            if (top(main) instanceof WebViewFragment) {
                waitFor(() -> shadowOf(((WebViewFragment) top(main)).getMContent()).getLastLoadedUrl() != null);
                opened.add("web " + shadowOf(((WebViewFragment) top(main)).getMContent()).getLastLoadedUrl());
            }
            // Back only when a banner opened something; topIs then checks Home is on top again.
            if (!(top(main) instanceof MainFragment)) back(main);
            topIs(main, MainFragment.class);
            // Moving without animation puts the next banner in view right away.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            idle();
        }
        // One banner opens an institute, one a course, and one a web page loaded from the server's
        // bulletin path.
        assertEquals(new HashSet<>(Arrays.asList("institute 晨曦语言学校", "course 钢琴入门小组课", "web " + server.baseUrl() + "/page/bulletin/1")), opened);

        // the Adviser tab's banners open advisers
        tapTab(main, R.id.mtv_adviser);
        ViewPager adviserPager = screen(main).findViewById(R.id.vp_adviser_loop);
        waitFor(() -> adviserPager.getChildCount() > 0);
        tapOn(shownPage(adviserPager));
        // The adviser banner opens the adviser its id names, and the shown name must match that
        // id.
        int adviserId = topIs(main, AdviserDetailFragment.class).getArguments().getInt("adviser_id");
        assertShown(main, R.id.tv_adviser_name, adviserId == 1 ? "王思远" : "李晓岚");
    }

    private static View shownPage(ViewPager pager) {
        View best = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children, so the page in view is the one whose
            // left edge is nearest the scroll position.
            if (best == null || Math.abs(page.getLeft() - pager.getScrollX()) < Math.abs(best.getLeft() - pager.getScrollX())) best = page;
        }
        return best;
    }

    @Test
    public void pickCityOrAddressOrRelocate() {
        registerUser("13900100008", "pass08");
        MainActivity main = home(startMain());
        logIn("13900100008", "pass08");
        idle();
        tap(screen(main), R.id.tv_location_name);
        topIs(main, SelectCityFragment.class);
        assertShown(main, R.id.tv_select_city, "杭州市");
        // The city page lists institutes with their addresses.
        assertEquals("文三路100号", inRow(main, "晨曦语言学校", R.id.tv_institute_address));

        // relocate: the device has moved next to the science centre
        AMapLocationClient.setLocation(30.2105, 120.2100, "杭州市", "滨江路", "启航大厦");
        tapText(main, "重新定位");
        waitFor(() -> "重新定位".equals(text(screen(main), R.id.tv_again_location)));
        // After relocating next to the science centre, it sorts above the language school.
        waitFor(() -> above(main, "启航科学馆", "晨曦语言学校"));

        // a city from city.json, filtered by typing, then an address tip in it
        tap(screen(main), R.id.ll_select_city);
        type(screen(main).findViewById(R.id.et_search_city), "北京");
        idle();
        // Typing 北京 hides other cities, such as 上海市.
        assertNull(find(screen(main), "上海市"));
        type(screen(main).findViewById(R.id.et_search_city), "上"); // a changed search finds the cities the last one hid
        idle();
        assertNotNull(find(screen(main), "上海市"));
        type(screen(main).findViewById(R.id.et_search_city), "北京");
        idle();
        // Picking 北京市 sets the city, and the address typed next is looked up in it.
        tapText(main, "北京市");
        assertShown(main, R.id.tv_select_city, "北京市");
        type(screen(main).findViewById(R.id.et_search_city), "中关村");
        tapText(main, "中关村广场");
        // Picking an address tip returns to Home with that place and city saved in the
        // application.
        topIs(main, MainFragment.class);
        assertShown(main, R.id.tv_location_name, "中关村广场");
        assertEquals("北京市", EduApplication.Companion.getInstance().getCity());
        assertEquals("中关村广场", EduApplication.Companion.getInstance().getLocationName());
        waitText(main, "启航科学馆");
    }

    @Test
    public void readNotices() {
        MainActivity main = home(startMain());
        tapText(main, "公告：暑期课程报名开始");
        topIs(main, NoticeListFragment.class);
        // Notices show their time and content, and more than one notice is listed.
        assertEquals("2024-06-10 18:30:00", inRow(main, "平台维护通知", R.id.tv_notice_time));
        assertTrue(inRow(main, "平台维护通知", R.id.tv_notice_content).endsWith("本周六凌晨1点至3点进行系统维护。"));
        assertNotNull(waitText(main, "新人福利上线"));
    }

    @Test
    public void browseCourseCategories() {
        MainActivity main = home(startMain());
        tapText(main, "科学思维");
        topIs(main, CourseClassifyFragment.class);
        // The category page has an 全部 tab plus sub-categories, with each course's learner count.
        assertNotNull(waitText(main, "全部"));
        assertNotNull(waitText(main, "编程"));
        assertEquals("48人学过", inRow(main, "Scratch 少儿编程", R.id.tv_studied_count));
        assertNotNull(waitText(main, "思维数学"));
        tapText(main, "数学");
        // Choosing 数学 filters the list, so the programming course disappears.
        waitFor(() -> find(screen(main), "Scratch 少儿编程") == null);
        assertEquals("¥199.0", inRow(main, "思维数学", R.id.tv_course_price));
        tapText(main, "语言");
        assertNotNull(waitText(main, "英语"));
        // The course is tapped while the pager is on the third tab, and its detail opens.
        tapText(main, "日语五十音速成"); // the pager stays on the third tab, now 日语
        assertShown(main, R.id.tv_course_name, "日语五十音速成");
        assertEquals(CourseDetailFragment.class, top(main).getClass());
    }

    @Test
    public void searchWithHistory() {
        MainActivity main = home(startMain());
        tap(screen(main), R.id.ll_home_search);
        topIs(main, CourseSearchFragment.class);
        // A blank keyword is searched, but nothing is added to the history.
        search(main, "   ");
        assertTrue(UserPrefs.Companion.getInstance().getSearchHistory().isEmpty());
        search(main, "编程");
        // One keyword can match institutes, courses and advisers; an unknown one shows 暂无结果.
        assertEquals("启航科学馆", text(row(waitText(main, "启航科学馆")), R.id.tv_institute_name));
        assertNotNull(waitText(main, "Scratch 少儿编程"));
        search(main, "心理");
        assertNotNull(waitText(main, "李晓岚"));
        search(main, "没有这个");
        assertNotNull(waitText(main, "暂无结果"));
        // History lists the newest keyword first.
        assertEquals(Arrays.asList("没有这个", "心理", "编程"), UserPrefs.Companion.getInstance().getSearchHistory());

        back(main);
        tap(screen(main), R.id.ll_home_search);
        // Tapping a history entry runs that search again.
        tapText(main, "编程");
        tapText(main, "Scratch 少儿编程");
        assertShown(main, R.id.tv_course_name, "Scratch 少儿编程");
        back(main);
        back(main);
        tap(screen(main), R.id.ll_home_search);
        // Clearing history asks first, then empties the stored list.
        tap(screen(main), R.id.iv_clear_history);
        assertNotNull(find(dialogView(), "是否确认删除历史记录"));
        tapOn(find(dialogView(), "确定"));
        assertTrue(UserPrefs.Companion.getInstance().getSearchHistory().isEmpty());
    }

    private static void search(MainActivity main, String keyword) {
        // The search button submits whatever is typed in the field.
        type(screen(main).findViewById(R.id.et_search_course), keyword);
        tap(screen(main), R.id.tv_title_search);
    }

    @Test
    public void browseAllNearbyInstitutes() {
        MainActivity main = home(startMain());
        tap(screen(main), R.id.ll_institute_more);
        topIs(main, InstituteListFragment.class);
        assertTrue(inRow(main, "启航科学馆", R.id.tv_institute_distance).endsWith("公里"));
        // The full list keeps the same distance order as Home, and a row opens that institute's
        // detail.
        assertTrue(above(main, "晨曦语言学校", "星河艺术中心"));
        tapText(main, "星河艺术中心");
        topIs(main, InstituteDetailFragment.class);
        assertShown(main, R.id.tv_institute_address, "西湖大道20号");
    }
}
