package com.valrelio.hh.education;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.renvafen.fragmentation.BaseFragment;
import com.valrelio.hh.education.api.ApiManager;
import com.valrelio.hh.education.api.ApiService;
import com.valrelio.hh.education.ui.LoginActivity;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the back-end stand-in on the settings port, a user registered through
 * it, and the taps of a person on the app's own screens, from the main screen on.
 */
public abstract class JobTestSupport {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Main screens of earlier tests in this JVM must not take this test's bus events.
        com.valrelio.hh.education.base.RxBus.getInstance().reset();
        server = StubServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app's own back-end calls, as the logged-in user. */
    protected static ApiService api() {
        return ApiManager.instance.getApiService();
    }

    /** Registers a user at the back end with the SMS code it sent, as a second person would. */
    protected void registerUser(String phone, String password) {
        ApiService api = api();
        api.getCode(phone).blockingFirst();
        com.valrelio.hh.education.model.HttpResult<Object> result = api.register(phone, password, server.lastSmsCode(phone)).blockingFirst();
        assertTrue(result.getMsg(), result.isSuccess());
    }

    /** Starts the app past the guide, as a returning user, and waits for the main screen. */
    protected MainActivity startMain() {
        UserPrefs.Companion.getInstance().setFirstRun(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Logs in on LoginActivity as a person types it, and waits for its answer (a toast). */
    protected Activity logIn(String phone, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.findViewById(R.id.et_login_account), phone);
        type(login.findViewById(R.id.et_login_password), password);
        ShadowToast.reset();
        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return login;
    }

    /** Registers a user, starts the app and logs in through the login screen. */
    protected MainActivity startLoggedIn(String phone, String password) {
        registerUser(phone, password);
        MainActivity main = startMain();
        logIn(phone, password);
        idle();
        return main;
    }

    /** Runs the main looper until the background requests it waits for have answered. */
    protected static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            sleep(30);
        }
    }

    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                sleep(30);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen on top of the activity's fragment stack. */
    protected static BaseFragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof BaseFragment && f.isAdded() && !f.isHidden()) return (BaseFragment) f;
        }
        throw new AssertionError("no screen");
    }

    /** Waits until the top screen is of the given type and returns it. */
    protected static <T extends BaseFragment> T topIs(FragmentActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(top(activity)));
        return type.cast(top(activity));
    }

    /** Taps a view of the main screen's tab, or of a screen, by id. */
    protected static void tap(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        idle();
    }

    protected static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text as a finger would (dialog buttons, title actions, rows and tabs). */
    protected static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("not shown: " + text, view);
        tapOn(view);
    }

    /** The row (or button) a view sits in: its nearest clickable ancestor, or its list's item. */
    protected static View row(View view) {
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Taps what shows the view: a row of a list (as an item click), a tab, a button. */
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

    protected static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /**
     * POSTs form fields to the back end (base_url) as another person, device or payment provider would, and returns
     * the answer's data; its code must be "0".
     */
    protected static JsonElement post(String path, String token, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.base_url) + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (token != null) c.setRequestProperty(path.startsWith("im/") ? "im-token" : "token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject result;
            try (InputStream in = c.getInputStream()) {
                result = JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
            }
            assertEquals(result.toString(), "0", result.get("code").getAsString());
            return result.get("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A seed user's back-end login token (password 123456). */
    protected static String tokenOf(String phone) {
        return post("app/User/Login", null, "mobile", phone, "password", "123456").getAsJsonObject().get("token").getAsString();
    }
}
