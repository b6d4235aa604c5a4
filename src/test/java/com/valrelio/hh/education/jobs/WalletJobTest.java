/*
 * Checks the wallet screens against orders that used a coupon or a red packet, and the red-packet
 * notice at log-in. Each test uses its own account. payCourseOne places an order at the back end
 * with the given coupon and red-packet ids, then completes it through PayTask with its test switch
 * on, so the used item moves to the used state. Coupon pages are child fragments of
 * MyCouponFragment and are found by their type argument. rowText finds a row by its title and
 * climbs to the RecyclerView's direct child before it reads a field.
 */
package com.valrelio.hh.education.jobs;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.model.CouponListEntity;
import com.valrelio.hh.education.model.RedPacketEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.wallet.CouponListFragment;
import com.valrelio.hh.education.ui.wallet.MyCouponFragment;
import com.valrelio.hh.education.ui.wallet.RedPacketFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** My coupons and red packets by status, exchanging a code, new red packets on log-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobTest extends JobTestSupport {

    @Test
    public void myCouponsByStatusAndExchangeCode() {
        MainActivity main = startLoggedIn("13900110072", "pass11");
        // Pays with the named coupon and no red packet (id 0).
        payCourseOne(main, coupon("新人满减券").getCouponId(), 0);
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        tap(root, R.id.ll_my_coupons);
        MyCouponFragment coupons = topIs(main, MyCouponFragment.class);
        View usable = tabPage(coupons, 1);
        waitFor(() -> findText(usable, "晨曦专享券") != null);
        assertEquals("可使用", rowText(usable, "晨曦专享券", R.id.tv_coupon_status));
        // The used coupon is no longer on the usable page.
        assertNull(findText(usable, "新人满减券"));
        // Tapping the history tab creates or shows the type-2 page.
        tapText(coupons.getView(), "历史优惠券");
        View history = tabPage(coupons, 2);
        waitFor(() -> findText(history, "新人满减券") != null);
        assertEquals("已使用", rowText(history, "新人满减券", R.id.tv_coupon_status));

        // An empty code only shows a prompt and leaves the dialog open, so the test dismisses it
        // before the next try.
        View dialog = exchangeDialog(coupons, "");
        assertToast("请输入兑换码");
        ShadowDialog.getLatestDialog().dismiss();
        exchangeDialog(coupons, "NOPE");
        // The invalid code is checked by toast text, which comes back asynchronously.
        waitFor(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()));
        exchangeDialog(coupons, "EDU2024");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title) != null);
        assertEquals("兑换成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        // The success screen is a new dialog, not the exchange dialog from the first try.
        assertTrue(dialog != dialogView());
        // The exchanged coupon is expected first in the user's list.
        assertEquals("兑换好礼券", api().listOffersByUser(1, 1).blockingFirst().getData().getList().get(0).getName());
    }

    @Test
    public void myRedPacketsByStatus() {
        MainActivity main = startLoggedIn("13900110073", "pass11");
        // Pays with the named red packet and no coupon, so that packet shows as used.
        payCourseOne(main, 0, redPacket("新人红包").getRpId());
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        tap(root, R.id.ll_red_packet);
        RedPacketFragment packets = topIs(main, RedPacketFragment.class);
        waitFor(() -> findText(packets.getView(), "学习红包") != null);
        assertEquals("可使用", rowText(packets.getView(), "学习红包", R.id.tv_rp_status));
        assertEquals("已使用", rowText(packets.getView(), "新人红包", R.id.tv_rp_status));
        assertEquals("(付款满50元可使用)", rowText(packets.getView(), "新人红包", R.id.tv_rp_summary));
    }

    @Test
    public void newRedPacketsShowOnLogIn() {
        // A newly registered account gets red packets that are shown in a dialog at its first
        // log-in.
        registerUser("13900110076", "pass11");
        startMain();
        logIn("13900110076", "pass11");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_rp_money) != null);
        Dialog received = ShadowDialog.getLatestDialog();
        // The dialog shows the total amount.
        assertEquals("15", ((TextView) received.findViewById(R.id.tv_rp_money)).getText().toString());
        received.findViewById(R.id.iv_rp_receiver).performClick();
        assertFalse(received.isShowing());

        // A second log-in must not show another red-packet dialog; only the first one may have a
        // tv_rp_money view.
        logIn("13900110076", "pass11");
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d == received || d.findViewById(R.id.tv_rp_money) == null);
    }

    /** The page of the coupon tabs with the given type (1 usable, 2 history). */
    private static View tabPage(MyCouponFragment coupons, int type) {
        // Waits because a page may not yet exist or have its view.
        waitFor(() -> page(coupons, type) != null);
        return page(coupons, type).getView();
    }

    /**
     * Returns the CouponListFragment whose type argument matches and whose view is built, or null.
     */
    private static Fragment page(MyCouponFragment coupons, int type) {
        for (Fragment f : coupons.getChildFragmentManager().getFragments())
            if (f instanceof CouponListFragment && f.getArguments().getInt("type") == type && f.getView() != null) return f;
        return null;
    }

    /**
     * Climbs from the title's view to the RecyclerView's direct child, so the id lookup stays
     * within that one row.
     */
    private static String rowText(View list, String title, int id) {
        View row = findText(list, title);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        return text(row, id);
    }

    /** Opens the exchange dialog from the title bar, types the code and submits it. */
    private static View exchangeDialog(MyCouponFragment coupons, String code) {
        tapText(coupons.getView(), "兑换");
        View dialog = dialogView();
        type(dialog.findViewById(R.id.et_coupon_code), code);
        tap(dialog, R.id.btn_dialog_positive);
        return dialog;
    }

    /**
     * Searches only the list returned by listOffersByUser(1, 1); a missing name fails with that
     * name.
     */
    private static CouponListEntity coupon(String name) {
        for (CouponListEntity c : api().listOffersByUser(1, 1).blockingFirst().getData().getList()) if (name.equals(c.getName())) return c;
        throw new AssertionError(name);
    }

    private static RedPacketEntity redPacket(String name) {
        for (RedPacketEntity r : api().listRedPacketsByUser(1).blockingFirst().getData().getList()) if (name.equals(r.getName())) return r;
        throw new AssertionError(name);
    }

    /** The user buys course 1's 10-lesson spec with the coupon and red packet at the back end and pays it by Alipay. */
    private static void payCourseOne(MainActivity main, int couponId, int rpId) {
        // The order call returns the order string that PayTask takes.
        String orderInfo = (String) api().pay(1, 1, rpId, couponId, 1).blockingFirst().getData();
        // The switch makes PayTask report the order as paid; 9000 is the result status expected
        // for that.
        PayTask.setPaidForTest(true);
        try {
            assertEquals("9000", new PayTask(main).payV2(orderInfo, false).get("resultStatus"));
        } finally {
            // Resets the switch even when the assertion fails, so later tests see normal payment.
            PayTask.setPaidForTest(false);
        }
    }
}
