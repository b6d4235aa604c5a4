/*
 * Checks login end to end. A tap on the user info of the mine tab while logged out starts
 * LoginActivity. A wrong password is refused with a toast and leaves the user logged out. The
 * right password then finishes the login screen and marks the user as logged in, both in the app's
 * prefs and in the IM client.
 */
package com.valrelio.hh.education.jobs;

import com.hyphenate.chat.EMClient;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.ui.LoginActivity;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Log in with phone and password; a guarded tap while logged out opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends JobTestSupport {

    @Test
    public void guardedTapOpensLoginAndLoginSignsIntoAppAndIm() {
        registerUser("13911110002", "pass02");
        MainActivity main = startMain();
        tap(main.getWindow().getDecorView(), R.id.mtv_mine);
        tap(main.getWindow().getDecorView(), R.id.ll_user_info);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The wrong attempt comes first, so the test can show that a failed login leaves the
        // logged-out state untouched before the same screen succeeds.
        logIn("13911110002", "wrong");
        assertToast("登录密码错误");
        assertTrue(!UserPrefs.Companion.getInstance().isUserLoggedIn());
        assertTrue(logIn("13911110002", "pass02").isFinishing());
        assertToast("登录成功");
        assertTrue(UserPrefs.Companion.getInstance().isUserLoggedIn());
        assertTrue(EMClient.getInstance().isLoggedInBefore());
    }
}
