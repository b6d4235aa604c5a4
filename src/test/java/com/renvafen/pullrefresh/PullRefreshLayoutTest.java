/*
 * Drives PullRefreshLayout with synthetic touch streams over a 480 by 800 layout holding one
 * FrameLayout, and counts onRefresh calls. A pull starts a refresh only when it is long enough and
 * the layout is enabled, and no second refresh starts until finishRefresh.
 */
package com.renvafen.pullrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renvafen.pullrefresh.listener.PullRefreshCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullRefreshLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PullRefreshLayout layout;
    private View content;
    private int refreshes;

    @Before
    public void setUp() {
        layout = new PullRefreshLayout(context);
        content = new FrameLayout(context);
        layout.addView(content);
        layout.setPullRefreshListener(new PullRefreshCallback() {
            @Override
            public void onRefresh() {
                // Calls the base callback first, then counts.
                super.onRefresh();
                refreshes++;
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
    }

    /** Drags from y=10 down by dy and lifts the finger. */
    private void pull(float dy) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Ten equal steps: for a dy of 600 the moves go 70, 130, ... 610, and the finger lifts at
        // 610.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
    }

    @Test
    public void aFullPullRefreshesOnceUntilFinished() {
        // A 20 pixel pull is too short to start a refresh.
        pull(20);
        assertEquals(0, refreshes);
        assertFalse(layout.isRefreshing());

        pull(600);
        assertEquals(1, refreshes);
        assertTrue(layout.isRefreshing());
        // While a refresh is running, neither another pull nor autoRefresh calls onRefresh again.
        pull(600);
        layout.autoRefresh();
        assertEquals(1, refreshes);

        layout.finishRefresh();
        assertFalse(layout.isRefreshing());
        // Once the refresh is finished, autoRefresh starts a new one without any touch.
        layout.autoRefresh();
        assertEquals(2, refreshes);
    }

    @Test
    public void noPullWhileDisabled() {
        layout.setEnabled(false);
        // While disabled, even the full pull starts nothing.
        pull(600);
        assertEquals(0, refreshes);
    }
}
