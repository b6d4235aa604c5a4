/*
 * Follows one launch path: splash, the guide, the main screen's tabs, then a second splash. The
 * second splash, built after the guide is passed, skips the guide and opens the main screen after
 * a short delay. The test follows each screen by reading the intent the previous one started and
 * building the next activity from it.
 */
package com.valrelio.hh.education.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrelio.hh.education.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start shows the guide, its start button opens the main screen; a later start skips it. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartShowsGuideThenMainScreen_laterStartGoesStraightToMain() {
        // On a first start the splash starts the guide at once.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp_guide);
        View start = welcome.findViewById(R.id.iv_start_app);
        // The guide has four pages, and its start button stays invisible until the last one.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, start.getVisibility());
        // Switching without smooth scroll applies the page change at once, so the button's
        // visibility can be read right away.
        pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the main screen's pending work run before its tabs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.mtv_home, R.id.mtv_adviser, R.id.mtv_msg, R.id.mtv_mine}) {
            assertNotNull(main.findViewById(id));
        }
        // Home is selected at first, and tapping a tab selects it.
        assertTrue(main.findViewById(R.id.mtv_home).isSelected());
        main.findViewById(R.id.mtv_mine).performClick();
        assertTrue(main.findViewById(R.id.mtv_mine).isSelected());

        // Clears queued intents so the null check below sees only what the new splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A later start opens nothing at once. After 400 ms of looper time it has started the main
        // screen, so its delay is at most that long.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
