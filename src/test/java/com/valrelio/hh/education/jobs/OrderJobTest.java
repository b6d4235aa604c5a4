/*
 * Walks the purchase flow from the home screen to a paid order. openCourse registers a user and
 * navigates to a course detail. chooseSpec picks a spec in the spec dialog and returns the order
 * dialog, whose submit hands off to Alipay or WeChat Pay. The SDKs' setPaidForTest switches decide
 * whether a payment succeeds; with them off, the app shows 支付取消. For WeChat, wechatAnswers
 * delivers the reply by starting WXPayEntryActivity. After waitPaid, each test checks the bought,
 * group, reserved, coupon or red-packet lists at the back end through api().
 */
package com.valrelio.hh.education.jobs;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.model.BuyingListEntity;
import com.valrelio.hh.education.model.CouponListEntity;
import com.valrelio.hh.education.model.MakeListEntity;
import com.valrelio.hh.education.model.RedPacketEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.institute.CourseDetailFragment;
import com.valrelio.hh.education.ui.institute.CourseMoreFragment;
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment;
import com.valrelio.hh.education.ui.wallet.CouponSelectFragment;
import com.valrelio.hh.education.ui.wallet.RPSelectFragment;
import com.valrelio.hh.education.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy, join a group, reserve, with coupon and red packet, paid by Alipay or WeChat Pay. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobTest extends JobTestSupport {

    /**
     * The activity of the current test, set in openCourse and read by the navigation and wait
     * helpers to find the top screen.
     */
    private MainActivity main;

    /**
     * Resets both pay switches after each test, so a paid flag set in one test cannot make a
     * payment succeed in a later one.
     */
    @After
    public void unpay() {
        PayTask.setPaidForTest(false);
        WXAPIFactory.setPaidForTest(false);
    }

    @Test
    public void buyCourseByChoosingSpec() {
        CourseDetailFragment detail = openCourse("13900110024", "晨曦语言学校", "少儿英语启蒙", false);
        assertEquals("购买课程", text(detail.getView(), R.id.tv_course_buy));
        tap(detail.getView(), R.id.tv_course_buy);
        // The spec dialog is the latest dialog shown; submitting it with nothing picked gives
        // 请选择课程规格, and the test keeps using the same dialog afterwards.
        Dialog spec = ShadowDialog.getLatestDialog();
        tap(spec.getWindow().getDecorView(), R.id.tv_dialog_submit);
        assertToast("请选择课程规格");
        tapText(spec.getWindow().getDecorView(), "20课时");
        // Picking 20课时 updates the price in the dialog; the trailing space is part of the text the
        // dialog shows.
        assertEquals("¥1500.0 ", text(spec.getWindow().getDecorView(), R.id.tv_course_price));
        tap(spec.getWindow().getDecorView(), R.id.tv_dialog_submit);
        View order = orderDialog();
        assertEquals("¥1500.00", text(order, R.id.tv_order_price));
        // The new user has two coupons that are usable for this order.
        assertEquals("2张可用", text(order, R.id.tv_select_coupon));

        // No pay button is tapped before this submit, so the Alipay switch is the one that has to
        // be on.
        PayTask.setPaidForTest(true);
        tap(order, R.id.tv_dialog_submit);
        waitPaid(detail);
        assertEquals("少儿英语启蒙", bought().get(0).getName());
    }

    @Test
    public void joinGroupBuy() {
        CourseDetailFragment detail = openCourse("13900110025", "星河艺术中心", "钢琴入门小组课", false);
        // A group course shows the group price on its buy button, and its spec dialog offers only
        // the group option, not the single-purchase one.
        assertEquals("参与团购(¥399.0)", text(detail.getView(), R.id.tv_course_buy));
        tap(detail.getView(), R.id.tv_course_buy);
        View spec = dialogView();
        assertTrue(findText(spec, "12课时（单独购买）") == null);
        tapText(spec, "12课时（拼团）");
        tap(spec, R.id.tv_dialog_submit);
        View order = orderDialog();
        assertEquals("¥399.0", text(order, R.id.tv_order_price));
        // Coupon and red-packet rows are hidden for a group order.
        assertFalse(order.findViewById(R.id.ll_select_coupon).isShown());
        assertFalse(order.findViewById(R.id.ll_select_rp).isShown());

        WXAPIFactory.setPaidForTest(true);
        // WeChat Pay is picked before submitting; the payment completes only after wechatAnswers
        // delivers WeChat's reply.
        tap(order, R.id.ll_pay_wechat);
        tap(order, R.id.tv_dialog_submit);
        wechatAnswers();
        waitPaid(detail);
        List<BuyingListEntity> bought = bought();
        assertEquals("钢琴入门小组课", bought.get(0).getName());
        // Order type 2 is what the group order is stored with, and the user's group list then
        // holds exactly one group.
        assertEquals(2, bought.get(0).getOrderType());
        assertEquals(1, api().getGroupsByUser(3, 5, 1).blockingFirst().getData().getList().size());
    }

    @Test
    public void reserveCourse() {
        // more is true because this course is not among those shown on the institute page itself.
        CourseDetailFragment detail = openCourse("13900110026", "星河艺术中心", "创意美术体验课", true);
        assertEquals("预约课程", text(detail.getView(), R.id.tv_course_buy));
        tap(detail.getView(), R.id.tv_course_buy);
        View spec = dialogView();
        tapText(spec, "体验课1节");
        tap(spec, R.id.tv_dialog_submit);
        View order = orderDialog();
        assertEquals("¥99.00", text(order, R.id.tv_order_price));
        assertTrue(order.findViewById(R.id.ll_select_coupon).isShown());

        PayTask.setPaidForTest(true);
        tap(order, R.id.tv_dialog_submit);
        waitPaid(detail);
        List<MakeListEntity> reserved = api().listReservedSubjects(1).blockingFirst().getData().getList();
        assertEquals("创意美术体验课", reserved.get(0).getName());
        // After payment the detail screen leaves the top and the full course list is back on top;
        // reopening the course from there shows its button as 已预约.
        assertEquals("已预约", text(openCourseIn(topIs(main, CourseMoreFragment.class).getView(), "创意美术体验课").getView(), R.id.tv_course_buy));
    }

    @Test
    public void applyCouponToOrder() {
        CourseDetailFragment detail = openCourse("13900110027", "晨曦语言学校", "少儿英语启蒙", false);
        View order = chooseSpec(detail, "10课时");
        tap(order, R.id.ll_select_coupon);
        CouponSelectFragment picker = topIs(main, CouponSelectFragment.class);
        waitFor(() -> findText(picker.getView(), "晨曦专享券") != null);
        // Tapping a coupon picks it and returns to the detail screen; the order dialog is fetched
        // again to read the updated figures.
        tapText(picker.getView(), "新人满减券");
        topIs(main, CourseDetailFragment.class);
        order = orderDialog();
        // Price trace: the order total of ¥780.00 plus the -¥20.0 shown for 新人满减券 gives 800 for
        // the 10课时 spec.
        assertEquals("¥780.00", text(order, R.id.tv_order_price));
        assertEquals("-¥20.0", text(order, R.id.tv_select_coupon));

        PayTask.setPaidForTest(true);
        tap(order, R.id.tv_dialog_submit);
        waitPaid(detail);
        List<CouponListEntity> history = api().listOffersByUser(2, 1).blockingFirst().getData().getList();
        assertEquals("新人满减券", history.get(0).getName());
        // The first history entry is the coupon just spent, with an isUse value of 2.
        assertEquals(2, history.get(0).isUse());
    }

    @Test
    public void applyRedPacketToOrder() {
        CourseDetailFragment detail = openCourse("13900110028", "晨曦语言学校", "日语五十音速成", false);
        View order = chooseSpec(detail, "8课时");
        tap(order, R.id.ll_select_rp);
        RPSelectFragment picker = topIs(main, RPSelectFragment.class);
        waitFor(() -> findText(picker.getView(), "学习红包") != null);
        // The picker also lists 学习红包, which carries a minimum payment.
        assertNotNull(findText(picker.getView(), "(付款满50元可使用)"));
        tapText(picker.getView(), "新人红包");
        topIs(main, CourseDetailFragment.class);
        order = orderDialog();
        // Price trace: the order total of ¥590.00 plus the -¥10.0 shown for 新人红包 gives 600 for the
        // 8课时 spec.
        assertEquals("¥590.00", text(order, R.id.tv_order_price));
        assertEquals("-¥10.0", text(order, R.id.tv_select_rp));

        WXAPIFactory.setPaidForTest(true);
        tap(order, R.id.ll_pay_wechat);
        tap(order, R.id.tv_dialog_submit);
        wechatAnswers();
        waitPaid(detail);
        // Only the red packet spent on this order has an isUse of 2; each other packet of the user
        // keeps 1.
        for (RedPacketEntity rp : api().listRedPacketsByUser(1).blockingFirst().getData().getList())
            assertEquals(rp.getName(), "新人红包".equals(rp.getName()) ? 2 : 1, rp.isUse());
    }

    @Test
    public void payOrderByAlipayOrWechat() {
        CourseDetailFragment detail = openCourse("13900110029", "启航科学馆", "Scratch 少儿编程", false);
        View order = chooseSpec(detail, "16课时");
        // With no pay switch set, the Alipay attempt ends in 支付取消.
        tap(order, R.id.tv_dialog_submit);
        waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh order dialog is opened for each attempt after a cancelled one.
        order = chooseSpec(detail, "16课时");
        tap(order, R.id.ll_pay_wechat);
        // Clears the earlier 支付取消 toast, so the next wait can only be met by the WeChat attempt's
        // own toast.
        ShadowToast.reset();
        tap(order, R.id.tv_dialog_submit);
        wechatAnswers();
        waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        // Neither cancelled attempt produced an order, and the detail screen is still on top.
        assertTrue(bought().isEmpty());
        assertTrue(top(main) instanceof CourseDetailFragment);

        order = chooseSpec(detail, "16课时");
        // WeChat is not picked again in this dialog, yet the test waits for WeChat's reply, so it
        // expects the choice made in the previous attempt to carry over.
        WXAPIFactory.setPaidForTest(true);
        tap(order, R.id.tv_dialog_submit);
        wechatAnswers();
        waitPaid(detail);
        assertEquals("Scratch 少儿编程", bought().get(0).getName());
    }

    /** Registers and logs in a new user, then opens the course from the home list of institutes. */
    private CourseDetailFragment openCourse(String phone, String institute, String course, boolean more) {
        // Grants location and storage permissions before the main activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All tests here share the same password; each uses its own phone number, so each starts
        // with a new user.
        main = startLoggedIn(phone, "pass11");
        return openCourseFromHome(institute, course, more);
    }

    private CourseDetailFragment openCourseFromHome(String institute, String course, boolean more) {
        View home = main.getWindow().getDecorView();
        RecyclerView institutes = home.findViewById(R.id.rv_training_institute);
        // Waits until more than three institutes have loaded, then scrolls to position 3 so that
        // the row being looked for is laid out and can be tapped.
        waitFor(() -> institutes.getAdapter().getItemCount() > 3);
        institutes.scrollToPosition(3);
        idle();
        tapText(home, institute);
        InstituteDetailFragment institutePage = topIs(main, InstituteDetailFragment.class);
        // Waits until the course header exists, which shows that the institute detail has been
        // filled in.
        waitFor(() -> institutePage.getView().findViewById(R.id.ll_course_more) != null);
        View courses = institutePage.getView();
        if (more) {  // the header lists the featured courses only; 更多 lists them all
            tap(courses, R.id.ll_course_more);
            courses = topIs(main, CourseMoreFragment.class).getView();
        }
        return openCourseIn(courses, course);
    }

    /**
     * Waits for the course name in the list, taps it, and then waits until the detail screen shows
     * that same name before handing the fragment back.
     */
    private CourseDetailFragment openCourseIn(View list, String course) {
        waitFor(() -> findText(list, course) != null);
        tapText(list, course);
        CourseDetailFragment fragment = topIs(main, CourseDetailFragment.class);
        waitFor(() -> text(fragment.getView(), R.id.tv_course_name).equals(course));
        return fragment;
    }

    /** Taps the buy button, picks the spec and submits it; returns the order dialog. */
    private View chooseSpec(CourseDetailFragment detail, String spec) {
        tap(detail.getView(), R.id.tv_course_buy);
        View specView = dialogView();
        tapText(specView, spec);
        tap(specView, R.id.tv_dialog_submit);
        return orderDialog();
    }

    /**
     * The order dialog is the latest shown dialog; checking for the price view tells it apart from
     * the spec dialog.
     */
    private static View orderDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.getWindow().getDecorView();
        assertNotNull(view.findViewById(R.id.tv_order_price));
        return view;
    }

    /** Waits for "支付成功" and the detail screen closing. */
    private void waitPaid(CourseDetailFragment detail) {
        // Success shows a dialog titled 支付成功; the second wait also requires the detail screen to
        // leave the top.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && d.findViewById(R.id.tv_dialog_title) != null
                    && "支付成功".equals(((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
        });
        waitFor(() -> top(main) != detail);
    }

    /** WeChat hands its answer back by starting the app's WXPayEntryActivity, as the system would. */
    private static void wechatAnswers() {
        // A one-element array lets the lambda keep the intent it polled; started intents aimed at
        // other activities are consumed and skipped until one targets WXPayEntryActivity.
        Intent[] answer = new Intent[1];
        waitFor(() -> (answer[0] = nextStarted()) != null && answer[0].getComponent().getClassName().equals(WXPayEntryActivity.class.getName()));
        // setup runs WXPayEntryActivity through its creation steps with that intent, as the system
        // would when WeChat returns.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer[0]).setup();
        idle();
    }

    private static List<BuyingListEntity> bought() {
        List<BuyingListEntity> list = api().listBoughtSubjects(1).blockingFirst().getData().getList();
        // A null list is turned into an empty one, so callers can check bought().isEmpty() before
        // anything has been bought.
        return list == null ? new ArrayList<>() : list;
    }
}
