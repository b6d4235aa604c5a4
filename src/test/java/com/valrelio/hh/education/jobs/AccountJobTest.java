/*
 * Drives account flows through the real screens under Robolectric, with the test server supplying
 * the SMS codes and checking the stored passwords. The flows are: registering with an SMS code and
 * opening the two agreement links, resetting a forgotten password, and logging out, both from
 * settings and after the same account logs in from outside the app. They also cover changing the
 * password and the settings page's version, about link, cache size, cache clearing and update
 * check. Each flow waits for its toasts, and where a password is set, the server must accept the
 * new one.
 */
package com.valrelio.hh.education.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.ui.LoginActivity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.main.MainFragment;
import com.valrelio.hh.education.ui.person.ChangePwdFragment;
import com.valrelio.hh.education.ui.person.ForgetPwdFragment;
import com.valrelio.hh.education.ui.person.RegisterFragment;
import com.valrelio.hh.education.ui.person.SettingFragment;
import com.valrelio.hh.education.ui.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset and change the password, log out, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends PersonJobSupport {

    /** The login screen, opened as a logged-out user does: Mine tab, then the user row. */
    private ActivityController<LoginActivity> openLogin() {
        MainActivity main = startMain();
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        tap(root, R.id.ll_user_info);
        // Robolectric records started activities instead of launching them. So the intent's target
        // is checked, and the login activity is then built and set up by the test itself.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Asks for an SMS code with the screen's button: the empty and bad-number checks, then a sent code. */
    private void getCode(View screen, String phone) {
        // With the phone field empty, the first tap must be refused with a toast. A seven-digit
        // number is then refused with a different toast.
        tap(screen, R.id.tv_obtain_code);
        assertToast("请输入您的手机号码");
        type(screen.findViewById(R.id.et_user_phone), "1390009");
        tap(screen, R.id.tv_obtain_code);
        assertToast("请输入正确的手机号码");
        type(screen.findViewById(R.id.et_user_phone), phone);
        // Earlier toasts are dropped first, so the wait below concerns the toast from this tap.
        ShadowToast.reset();
        tap(screen, R.id.tv_obtain_code);
        awaitToast("验证码已发送");
        assertFalse(screen.findViewById(R.id.tv_obtain_code).isEnabled());
        // The code is read from the server's record for this phone, as the user would read it from
        // the SMS.
        type(screen.findViewById(R.id.et_check_code), server.lastSmsCode(phone));
    }

    /**
     * The link's click must put a web view with the given url on top. Back must then return to the
     * register screen. Each idle lets the queued fragment transactions run before the check that
     * follows.
     */
    private void openLinkAndBack(LoginActivity login, ClickableSpan link, TextView view, String url) {
        link.onClick(view);
        idle();
        assertEquals(url, topIs(login, WebViewFragment.class).getArguments().getString("url"));
        login.onBackPressed();
        idle();
        topIs(login, RegisterFragment.class);
    }

    /** What the settings count as cache: the files in the cache folder and in its first-level folders. */
    private static long cacheSize(File dir) {
        // Counts only two levels, so files deeper than a first-level folder are not added.
        // Example: junk.bin of 4096 bytes plus a folder holding two 100-byte files gives 4296.
        long size = 0;
        for (File f : dir.listFiles()) {
            for (File g : f.isDirectory() ? f.listFiles() : new File[]{f}) size += g.length();
        }
        return size;
    }

    @Test
    public void registerWithSmsCodeAndReadAgreementAndPrivacy() {
        ActivityController<LoginActivity> controller = openLogin();
        LoginActivity login = controller.get();
        tap(login.getWindow().getDecorView(), R.id.tv_user_register);
        View screen = topIs(login, RegisterFragment.class).requireView();
        getCode(screen, "13900090003");
        type(screen.findViewById(R.id.et_user_password), "pass03");
        // With phone, code and password filled, submit stays disabled until the agreement box is
        // ticked.
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        tap(screen, R.id.iv_agree_protocol);
        assertTrue(screen.findViewById(R.id.btn_submit).isEnabled());

        TextView protocol = screen.findViewById(R.id.tv_agree_protocol);
        // The agreement line must carry exactly two clickable spans. Each is opened in order and
        // must lead to its own page.
        ClickableSpan[] links = ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        openLinkAndBack(login, links[0], protocol, "http://www.xingchen.example/explain.html?type=3");
        openLinkAndBack(login, links[1], protocol, "http://www.xingchen.example/explain.html?type=2");

        tap(screen, R.id.btn_submit);
        awaitToast("注册成功");
        assertNotNull(server.checkPassword("13900090003", "pass03"));
        // After registering, the app starts an intent carrying the new account. Delivering it to
        // the login activity must fill the account field, so only the password is typed before
        // logging in.
        Intent back = nextStarted();
        assertEquals("13900090003", back.getStringExtra("user_account"));
        controller.newIntent(back);
        assertEquals("13900090003", text(login.getWindow().getDecorView(), R.id.et_login_account));
        type(login.findViewById(R.id.et_login_password), "pass03");
        tap(login.getWindow().getDecorView(), R.id.tv_login);
        awaitToast("登录成功");
    }

    @Test
    public void resetForgottenPasswordWithSmsCode() {
        // The account is made on the server before the app is opened, so only the reset flow runs
        // through the screens.
        registerUser("13900090004", "oldpw4");
        LoginActivity login = openLogin().get();
        tap(login.getWindow().getDecorView(), R.id.tv_forget_password);
        View screen = topIs(login, ForgetPwdFragment.class).requireView();
        getCode(screen, "13900090004");
        type(screen.findViewById(R.id.et_user_password), "newpw4");
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        type(screen.findViewById(R.id.et_confirm_password), "newpw4");
        tap(screen, R.id.btn_submit);
        awaitToast("重置密码成功");
        assertNotNull(server.checkPassword("13900090004", "newpw4"));
        logIn("13900090004", "newpw4");
        assertToast("登录成功");
    }

    @Test
    public void logOutFromSettingsAndWhenLoggedInElsewhere() throws Exception {
        // Starts from a chat client that is logged out, so the later isLoggedInBefore check
        // reflects this test's own login.
        EMClient.getInstance().logout(false, null);
        waitFor(() -> !EMClient.getInstance().isLoggedInBefore());
        MainActivity main = startLoggedIn("13900090005", "pass05");
        View root = main.getWindow().getDecorView();
        SettingFragment settings = openFromMine(main, R.id.ll_my_setting, SettingFragment.class);
        tap(settings.requireView(), R.id.btn_logout);
        // Logging out first asks for confirmation in a dialog. After confirming, the chat client
        // and the user prefs must both be logged out, and the Home page must be on top.
        assertNotNull(findText(dialogView(), "是否确认退出登录"));
        tapText(dialogView(), "确定");
        waitFor(() -> !EMClient.getInstance().isLoggedInBefore());
        assertFalse(UserPrefs.Companion.getInstance().isUserLoggedIn());
        assertTrue(top(main) instanceof MainFragment);
        tap(root, R.id.mtv_mine);
        assertEquals("登录/注册", text(root, R.id.tv_user_name));

        logIn("13900090005", "pass05");
        // The Mine tab is reopened by way of Home, then the test waits for it to show the
        // logged-in user's name.
        tap(root, R.id.mtv_home);
        tap(root, R.id.mtv_mine);
        waitFor(() -> "用户0005".equals(text(root, R.id.tv_user_name)));
        assertTrue(EMClient.getInstance().isLoggedInBefore());
        // Logs the same account in through the server's im/login from outside the app. The app
        // must then drop its own login, which the wait below checks.
        post("im/login", null, "username", "13900090005", "password", "pass05");
        waitFor(() -> !UserPrefs.Companion.getInstance().isUserLoggedIn());
        tap(root, R.id.mtv_mine);
        assertEquals("登录/注册", text(root, R.id.tv_user_name));
    }

    @Test
    public void changePasswordFromSettings() {
        MainActivity main = startLoggedIn("13900090066", "pass66");
        SettingFragment settings = openFromMine(main, R.id.ll_my_setting, SettingFragment.class);
        tap(settings.requireView(), R.id.ll_setting_security);
        View screen = topIs(main, ChangePwdFragment.class).requireView();
        getCode(screen, "13900090066");
        type(screen.findViewById(R.id.et_user_password), "new66");
        type(screen.findViewById(R.id.et_confirm_password), "new66");
        tap(screen, R.id.btn_submit);
        awaitToast("修改密码成功");
        // A successful change must return to the settings screen.
        topIs(main, SettingFragment.class);
        assertNotNull(server.checkPassword("13900090066", "new66"));
    }

    @Test
    public void settingsAboutUsClearCacheAndCheckForUpdates() throws Exception {
        MainActivity main = startLoggedIn("13900090075", "pass75");
        // Writes 4096 bytes into the cache folder, so the size the settings show is at least that.
        File junk = new File(main.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[4096]);
        }
        SettingFragment settings = openFromMine(main, R.id.ll_my_setting, SettingFragment.class);
        View screen = settings.requireView();
        assertEquals("V1.0.1", text(screen, R.id.tv_app_version));
        assertTrue(cacheSize(main.getCacheDir()) >= 4096);
        // The shown size must equal Formatter's rendering of the two-level count from cacheSize.
        assertEquals(Formatter.formatFileSize(main, cacheSize(main.getCacheDir())), text(screen, R.id.tv_cache_size));

        tap(screen, R.id.ll_about_us);
        WebViewFragment web = topIs(main, WebViewFragment.class);
        assertEquals("http://www.school.example/explain.html?type=1", web.getArguments().getString("url"));
        // a page's file input, then the camera refused: the page is told nothing was chosen
        List<Uri[]> chosen = new ArrayList<>();
        // Calls the web view's chrome client directly, as a page's file input would. The callback
        // collects what the app passes back.
        shadowOf(web.getMContent()).getWebChromeClient().onShowFileChooser(web.getMContent(), chosen::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // Choosing the camera option starts a permission request for a result. It is answered with
        // the camera permission denied, using the extras the platform uses for permission results.
        tapText(dialogView(), "拍照");
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        idle();
        // The page must be answered exactly once, with a zero-length Uri array.
        assertEquals(1, chosen.size());
        assertEquals(0, chosen.get(0).length);
        // The chooser dialog is still open after the denial, so it is dismissed before going back.
        tapText(dialogView(), "取消");
        main.onBackPressed();
        idle();
        topIs(main, SettingFragment.class);

        tap(screen, R.id.ll_clean_cache);
        assertNotNull(findText(dialogView(), "是否确认清除缓存"));
        row(findText(dialogView(), "确定")).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // loading while the files are deleted off the main thread
        // Waits for both the file to be gone and the loading dialog to close. The shown size must
        // then match a fresh count.
        waitFor(() -> !junk.exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Formatter.formatFileSize(main, cacheSize(main.getCacheDir())), text(screen, R.id.tv_cache_size));

        // Earlier toasts are dropped so the wait matches the toast from the update check.
        ShadowToast.reset();
        tap(screen, R.id.ll_app_version);
        awaitToast("已经是最新版本");
    }
}
