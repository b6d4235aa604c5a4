package com.valrelio.hh.education.jobs;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.Gson;
import com.hjq.permissions.Permission;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the home, institute and course job tests share: a located device, taps by shown text, raw calls as a second user. */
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

    protected static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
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

    /** The row (or button) a shown text sits in: its nearest clickable ancestor. */
    protected static View row(View view) {
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Taps what shows the text: a row of a list, a tab, a button. */
    protected static void tapOn(View view) {
        View target = row(view);
        if (target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        idle();
        settle(target.getRootView());
    }

    /** Ends the pages' smooth scrolls, as the frames drawn meanwhile would (no frames are drawn here). */
    private static void settle(View view) {
        if (view instanceof ViewPager) {
            view.computeScroll();
            view.computeScroll();
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) settle(((ViewGroup) view).getChildAt(i));
    }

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

    /** A call to the back end as another person (or a payment provider) makes it; returns the HttpResult. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> call(String path, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (token != null) c.setRequestProperty("token", token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                Map<String, Object> result = new Gson().fromJson(in, Map.class);
                assertEquals(String.valueOf(result.get("msg")), "0", result.get("code"));
                return result;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs a seed user in at the back end and returns the token. */
    @SuppressWarnings("unchecked")
    protected static String tokenOf(String phone) {
        return (String) ((Map<String, Object>) call("app/User/Login", null, "mobile=" + phone + "&password=123456").get("data")).get("token");
    }

    /** Pays for a course as the given token's user: the order is made, then settled as Alipay's notice would. */
    protected static void buy(String token, String orderPath, String form) {
        String info = (String) call(orderPath, token, form + "&payType=1").get("data");
        String orderNo = info.replaceAll(".*out_trade_no=([^&]*).*", "$1");
        call("stub/pay/notify", null, "orderNo=" + orderNo + "&channel=alipay");
    }

    protected static void tapTab(MainActivity main, int tabId) {
        tap(main.getWindow().getDecorView(), tabId);
    }
}
