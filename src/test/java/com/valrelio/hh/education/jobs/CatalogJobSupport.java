package com.valrelio.hh.education.jobs;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.hjq.permissions.Permission;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the home, institute and course job tests share: a located device, texts shown on the screen on top. */
abstract class CatalogJobSupport extends JobTestSupport {

    /** The location stand-in's own default spot, next to 晨曦语言学校; restored after each test for the tests that follow. */
    @Before
    @After
    public void locateDevice() {
        AMapLocationClient.setLocation(30.2795, 120.1400, "杭州市", "文三路", "晨曦广场");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Permission.ACCESS_FINE_LOCATION);
        app.grantPermissions(Permission.Group.STORAGE);
    }

    /** The main screen once Home has located the device and shows the institutes near it. */
    protected MainActivity home(MainActivity main) {
        waitText(main, "晨曦语言学校");
        return main;
    }

    protected static View screen(FragmentActivity activity) {
        return top(activity).getView();
    }

    /** The shown TextView (on screen, not on a page scrolled away) whose text is exactly text, or null. */
    protected static TextView find(View root, String text) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.getGlobalVisibleRect(new android.graphics.Rect())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static TextView waitText(FragmentActivity activity, String text) {
        waitFor(() -> find(screen(activity), text) != null);
        return find(screen(activity), text);
    }

    /** Waits until the screen on top shows the text, then taps it. */
    protected static void tapText(FragmentActivity activity, String text) {
        tapOn(waitText(activity, text));
    }

    protected static void back(FragmentActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /** The text of a view of the row that shows rowText. */
    protected static String inRow(FragmentActivity activity, String rowText, int id) {
        return text(row(waitText(activity, rowText)), id);
    }

    /** Whether the row showing a is above the row showing b. */
    protected static boolean above(FragmentActivity activity, String a, String b) {
        TextView ta = find(screen(activity), a), tb = find(screen(activity), b);
        return ta != null && tb != null && row(ta).getTop() < row(tb).getTop();
    }

    protected static void assertShown(FragmentActivity activity, int id, String expected) {
        waitFor(() -> expected.equals(text(screen(activity), id)));
        assertEquals(expected, text(screen(activity), id));
    }

    /** Pays for a course as the given token's user: the order is made (payType 1, Alipay), then settled as Alipay's notice would. */
    protected static void buy(String token, String orderPath, String... kv) {
        String info = post(orderPath, token, kv).getAsString();
        String orderNo = info.replaceAll(".*out_trade_no=([^&]*).*", "$1");
        post("stub/pay/notify", null, "orderNo", orderNo, "channel", "alipay");
    }

    protected static void tapTab(MainActivity main, int tabId) {
        tap(main.getWindow().getDecorView(), tabId);
    }
}
