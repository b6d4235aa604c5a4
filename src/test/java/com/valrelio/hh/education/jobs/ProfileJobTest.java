/*
 * Drives the logged-in app through the screens reached from the Mine tab and checks each change
 * both on screen and at the back end. Each test logs in its own account with startLoggedIn, sets
 * up state through api() calls where it needs it, then navigates with openFromMine or studyTab and
 * reads list rows with row. Results are checked through toasts, view text, and a second read from
 * api() or the server object's records. ShadowToast.reset() comes before an awaited action so that
 * a toast shown earlier cannot satisfy awaitToast.
 */
package com.valrelio.hh.education.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.valrelio.hh.education.R;
import com.valrelio.hh.education.model.HttpResult;
import com.valrelio.hh.education.model.UserInfoEntity;
import com.valrelio.hh.education.ui.CropAvatarActivity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.institute.CourseDetailFragment;
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment;
import com.valrelio.hh.education.ui.main.MainFragment;
import com.valrelio.hh.education.ui.person.ChangeNameFragment;
import com.valrelio.hh.education.ui.person.ChangePhoneFragment;
import com.valrelio.hh.education.ui.person.FeedbackFragment;
import com.valrelio.hh.education.ui.person.MyStudyFragment;
import com.valrelio.hh.education.ui.person.TimetableFragment;
import com.valrelio.hh.education.ui.person.UserInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab, the profile, my courses, follows and collections, timetable, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest extends PersonJobSupport {

    /** Settles an order made through WeChat as WeChat's payment notice would. */
    private void settle(HttpResult<Object> order) throws Exception {
        // Fails with the server's own message when the order call did not succeed, rather than
        // with a cast error on its data.
        assertTrue(order.getMsg(), order.isSuccess());
        // The order data is read as a map, and its prepayid is sent as orderNo with channel
        // wechat, so the order must carry that key for the notice to match it.
        post("stub/pay/notify", null, "orderNo", (String) ((Map<?, ?>) order.getData()).get("prepayid"), "channel", "wechat");
    }

    /** My study (Mine → 我的学习), on the tab of the given index. */
    private View studyTab(MainActivity main, int tab) {
        // Opens My study from the Mine tab and returns the whole fragment view, so callers look up
        // each tab's list by its id.
        MyStudyFragment study = openFromMine(main, R.id.ll_my_study, MyStudyFragment.class);
        TabLayout tabs = study.requireView().findViewById(R.id.tab_my_study);
        // An index with no tab fails here as an assertion instead of a NullPointerException on
        // select().
        assertNotNull(tabs.getTabAt(tab));
        tabs.getTabAt(tab).select();
        // Lets the selected tab's page build before its rows are searched.
        idle();
        return study.requireView();
    }

    /**
     * Sets the dialog's wheels in the order collect finds them and confirms with 确定; pick(2012, 5,
     * 20) sets the first three wheels to year, month and day. More values than wheels throws
     * IndexOutOfBoundsException.
     */
    private static void pick(int... values) {
        List<NumberPicker> wheels = new ArrayList<>();
        collect(dialogView(), wheels);
        for (int i = 0; i < values.length; i++) wheels.get(i).setValue(values[i]);
        tapText(dialogView(), "确定");
    }

    /**
     * Depth-first in child order, so wheels keep their on-screen order. A NumberPicker's own
     * children are not searched, so each wheel is added once.
     */
    private static void collect(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * The expected name is 用户 plus the last four digits of the phone, and the counts are what a
     * new account is expected to hold.
     */
    @Test
    public void mineTabShowsUserSummary() {
        MainActivity main = startLoggedIn("13900090062", "pass62");
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        // The summary loads after the tap, so the test waits for the name before it reads the
        // other fields.
        waitFor(() -> "用户0062".equals(text(root, R.id.tv_user_name)));
        assertEquals("13900090062", text(root, R.id.tv_user_phone));
        assertEquals("2个", text(root, R.id.tv_red_packet));
        assertEquals("2张", text(root, R.id.tv_user_coupons));
        assertEquals("0", text(root, R.id.tv_user_points));
    }

    /**
     * Walks album pick, crop and upload through the activity's result hand-offs instead of running
     * real pickers.
     */
    @Test
    public void changeAvatarFromAlbumCroppedAndUploaded() throws Exception {
        MainActivity main = startLoggedIn("13900090063", "pass63");
        UserInfoFragment info = openFromMine(main, R.id.ll_user_info, UserInfoFragment.class);
        // Grants storage access up front so the album route starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 120x90 PNG on disk stands as the photo the album returns.
        File photo = new File(main.getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", photo);

        ShadowActivity shadow = shadowOf(main);
        while (shadow.getNextStartedActivityForResult() != null) continue; // Home's location permission request
        // The earlier requests were drained on the line above, so the next request read is the
        // album's.
        tap(info.requireView(), R.id.ll_set_avatar);
        tapText(dialogView(), "从相册选择");
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Returns the photo's file URI as the album result; the fragment is expected to answer by
        // starting the crop.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        Intent cropRequest = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropAvatarActivity.class.getName(), cropRequest.getComponent().getClassName());
        CropAvatarActivity crop = Robolectric.buildActivity(CropAvatarActivity.class, cropRequest).setup().get();
        idle();
        // Clears earlier toasts so the awaited 更新成功 can only come from the upload.
        ShadowToast.reset();
        tap(crop.getWindow().getDecorView(), R.id.tv_crop_ok);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Feeds the crop's own result intent back to the main activity, which is what triggers the
        // upload.
        shadow.receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        awaitToast("更新成功");
        // The server stores the uploaded path, and user info must then report the same head image.
        String avatar = server.user("13900090063").avatar;
        assertTrue(avatar, avatar.contains("/files/"));
        assertEquals(avatar, api().getUserInfo().blockingFirst().getData().getHeadImage());
    }

    @Test
    public void editNicknameSexAndBirthday() {
        MainActivity main = startLoggedIn("13900090064", "pass64");
        View info = openFromMine(main, R.id.ll_user_info, UserInfoFragment.class).requireView();
        tap(info, R.id.ll_set_name);
        View name = topIs(main, ChangeNameFragment.class).requireView();
        assertEquals("用户0064", text(name, R.id.et_name));
        // A name of spaces only is rejected, so the screen checks the trimmed text.
        type(name.findViewById(R.id.et_name), "  ");
        tapText(name, "保存");
        assertToast("请输入您的昵称");
        type(name.findViewById(R.id.et_name), "小雨");
        ShadowToast.reset();
        tapText(name, "保存");
        awaitToast("更新成功");
        assertEquals("小雨", text(info, R.id.tv_user_name));

        tap(info, R.id.ll_set_sex);
        // Wheel index 1 shows as 女 but is saved as sex 0, as the check further down shows, so the
        // wheel index and the stored code differ.
        pick(1);
        awaitToast("更新成功");
        assertEquals("女", text(info, R.id.tv_user_sex));

        tap(info, R.id.ll_set_birthday);
        // Shown as 2012-05-20 and saved with a midnight time, as the check further down shows.
        pick(2012, 5, 20);
        awaitToast("更新成功");
        assertEquals("2012-05-20", text(info, R.id.tv_user_birthday));

        UserInfoEntity saved = api().getUserInfo().blockingFirst().getData();
        assertEquals("小雨", saved.getUserName());
        assertEquals(Integer.valueOf(0), saved.getSex());
        assertEquals("2012-05-20 00:00:00", saved.getBirthday());
    }

    /**
     * The number is masked to its first three and last four digits. The SMS code is read from the
     * server's record for the new number.
     */
    @Test
    public void changeBoundPhoneWithSmsCode() {
        MainActivity main = startLoggedIn("13900090065", "pass65");
        View info = openFromMine(main, R.id.ll_user_info, UserInfoFragment.class).requireView();
        tap(info, R.id.ll_set_phone);
        View screen = topIs(main, ChangePhoneFragment.class).requireView();
        assertEquals("139****0065", text(screen, R.id.tv_user_phone));
        // Asking for a code before a new number is typed only shows a prompt.
        tap(screen, R.id.tv_obtain_code);
        assertToast("请输入新手机号码");
        type(screen.findViewById(R.id.et_user_phone), "13900096500");
        ShadowToast.reset();
        tap(screen, R.id.tv_obtain_code);
        awaitToast("验证码已发送");
        type(screen.findViewById(R.id.et_check_code), server.lastSmsCode("13900096500"));
        tap(screen, R.id.btn_submit);
        awaitToast("绑定成功");
        // After binding, the profile screen is back on top and shows the new number.
        topIs(main, UserInfoFragment.class);
        assertEquals("13900096500", text(info, R.id.tv_user_phone));
        // The account moved: the old password still works under the new number, and the old number
        // no longer resolves.
        assertNotNull(server.checkPassword("13900096500", "pass65"));
        assertNull(server.user("13900090065"));
    }

    @Test
    public void myReservedCourses() throws Exception {
        MainActivity main = startLoggedIn("13900090067", "pass67");
        // The order is settled at the back end first, so the tab has a paid reservation to list.
        settle(api().reserveCourse(4, 2, 0, 0).blockingFirst());
        View study = studyTab(main, 0);
        View row = row(study, R.id.rv_my_make, 0);
        assertEquals("创意美术体验课", text(row, R.id.tv_course_name));
        assertEquals("¥99.0", text(row, R.id.tv_course_price));
        row.performClick();
        idle();
        // Tapping the row opens the course's detail screen with its id as the course_id argument.
        assertEquals(4, topIs(main, CourseDetailFragment.class).getArguments().getInt("course_id"));
    }

    @Test
    public void myPurchasedCoursesWithGroupStatus() throws Exception {
        MainActivity main = startLoggedIn("13900090068", "pass68");
        // Seeds one plain purchase and one group purchase. The group purchase is listed first, at
        // row 0.
        settle(api().pay(1, 2, 0, 0, 1).blockingFirst());
        settle(api().payGroup(3, 2).blockingFirst());
        View study = studyTab(main, 1);
        View group = row(study, R.id.rv_my_buying, 0);
        // The group row's name is checked with endsWith because it carries a prefix.
        assertTrue(text(group, R.id.tv_course_name).endsWith("钢琴入门小组课"));
        assertEquals("拼团中", text(group, R.id.tv_buying_status));
        View plain = row(study, R.id.rv_my_buying, 1);
        assertEquals("少儿英语启蒙", text(plain, R.id.tv_course_name));
        assertEquals("¥800.0", text(plain, R.id.tv_course_price));
        // Plain purchases hide the group status view.
        assertFalse(plain.findViewById(R.id.tv_buying_status).isShown());
    }

    @Test
    public void followedInstitutesListAndUnfollow() {
        MainActivity main = startLoggedIn("13900090069", "pass69");
        // The follow is made at the back end, so the tab loads it from the server.
        assertTrue(api().likeAgency(2).blockingFirst().isSuccess());
        View study = studyTab(main, 2);
        View row = row(study, R.id.rv_my_follow, 0);
        assertEquals("星河艺术中心", text(row, R.id.tv_institute_name));
        assertEquals("电话：0571-88000002", text(row, R.id.tv_institute_phone));
        // Tapping the row's main area opens the institute detail, with id 2 as the institute_id
        // argument.
        tap(row, R.id.ll_swipe_main);
        assertEquals(2, topIs(main, InstituteDetailFragment.class).getArguments().getInt("institute_id"));
        main.onBackPressed();
        idle();
        // The row's delete view unfollows. The wait passes once the row's text is gone, and the
        // back end must then list no follows.
        row.findViewById(R.id.tv_swipe_delete).performClick();
        RecyclerView list = study.findViewById(R.id.rv_my_follow);
        waitFor(() -> findText(list, "星河艺术中心") == null);
        assertTrue(api().listFollowedAgencies(1).blockingFirst().getData().getList().isEmpty());
    }

    @Test
    public void collectedCoursesListAndUncollect() {
        MainActivity main = startLoggedIn("13900090070", "pass70");
        // Follows the same pattern as the follow test, on the collect tab and its list.
        assertTrue(api().collectSubject(2).blockingFirst().isSuccess());
        View study = studyTab(main, 3);
        View row = row(study, R.id.rv_my_collect, 0);
        assertEquals("日语五十音速成", text(row, R.id.tv_course_name));
        row.findViewById(R.id.tv_swipe_delete).performClick();
        RecyclerView list = study.findViewById(R.id.rv_my_collect);
        waitFor(() -> findText(list, "日语五十音速成") == null);
        assertTrue(api().listCollectedSubjects(1).blockingFirst().getData().getList().isEmpty());
    }

    @Test
    public void viewAndEditTimetable() {
        MainActivity main = startLoggedIn("13900090071", "pass71");
        View screen = openFromMine(main, R.id.ll_my_timetable, TimetableFragment.class).requireView();
        // The morning list starts at period 1 and the afternoon list at period 5.
        View first = row(screen, R.id.rv_timetable_am, 0);
        assertEquals("1", text(first, R.id.tv_class_number));
        assertEquals("5", text(row(screen, R.id.rv_timetable_pm, 0), R.id.tv_class_number));
        // Within period 1's row, day cell 1 is the second day of the week.
        View tuesday = row(first, R.id.rv_week_course, 1);
        type(tuesday.findViewById(R.id.et_day_course), "钢琴");
        // No save is tapped, so typing alone must reach the back end; the wait polls until
        // schedule 0's week entry 1 holds the new class.
        waitFor(() -> "钢琴".equals(api().listSchedules().blockingFirst().getData().get(0).getWeek().get(1).getClassName()));
    }

    @Test
    public void sendFeedback() {
        MainActivity main = startLoggedIn("13900090074", "pass74");
        View screen = openFromMine(main, R.id.ll_my_feedback, FeedbackFragment.class).requireView();
        // An empty submit only shows a prompt.
        tap(screen, R.id.btn_submit);
        assertToast("请输入反馈内容");
        type(screen.findViewById(R.id.et_feedback), "希望增加夜间课程");
        tap(screen, R.id.btn_submit);
        // A sent feedback shows a thank-you dialog and leaves MainFragment on top.
        waitFor(() -> findText(dialogView(), "感谢您的意见") != null);
        assertTrue(top(main) instanceof MainFragment);
    }
}
