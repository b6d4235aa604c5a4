/*
 * Robolectric tests of the fragment stack kept by BaseActivity and BaseFragment. setUp builds
 * HostActivity, loads a root Page into fl_content and settles. Each Page logs its support
 * callbacks into events, so a test checks their order as a string. After every start, pop or back
 * press the test calls settle, which runs the main looper for one second so transactions and the
 * horizontal enter animations finish before the assertions.
 */
package com.renvafen.fragmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.renvafen.fragmentation.anim.DefaultHorizontalAnimator;
import com.renvafen.fragmentation.anim.FragmentAnimator;
import com.valrelio.hh.education.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentStackTest {

    /**
     * Host that gives the layout holding fl_content and the animator used for page transitions.
     */
    public static class HostActivity extends BaseActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.activity_main;
        }

        @Override
        public FragmentAnimator onCreateFragmentAnimator() {
            return new DefaultHorizontalAnimator();
        }
    }

    public static class Page extends BaseFragment {
        final List<String> events = new ArrayList<>();
        /**
         * What onBackPressedSupport returns: true keeps the back press in this page.
         */
        boolean consumeBack;

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_course_profile;
        }

        @Override
        public void onLazyInitView(Bundle savedInstanceState) {
            events.add("lazy");
        }

        @Override
        public void onSupportVisible() {
            events.add("visible");
        }

        @Override
        public void onSupportInvisible() {
            events.add("invisible");
        }

        @Override
        public void onEnterAnimationEnd(Bundle savedInstanceState) {
            events.add("entered");
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
            // Logged as "result requestCode resultCode k-value", with "null" when no Bundle came
            // back.
            events.add("result " + requestCode + " " + resultCode + " " + (data == null ? null : data.getString("k")));
        }

        @Override
        public boolean onBackPressedSupport() {
            return consumeBack;
        }
    }

    private HostActivity activity;
    private Page root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        root = new Page();
        activity.loadRootFragment(R.id.fl_content, root);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private BaseFragment top() {
        return BaseFragment.getTopFragment(activity.getSupportFragmentManager());
    }

    @Test
    public void startHidesTheTopAndPopShowsItAgain() {
        // A newly loaded page sees lazy, visible and entered, in that order.
        assertEquals("[lazy, visible, entered]", root.events.toString());
        Page second = new Page();
        // start hides the root rather than removing it, and links second back to it through
        // getPreFragment.
        root.start(second);
        settle();
        assertSame(second, top());
        assertTrue(root.isHidden());
        assertEquals("[lazy, visible, entered]", second.events.toString());
        assertSame(root, second.getPreFragment());
        assertEquals("invisible", root.events.get(root.events.size() - 1));

        second.pop();
        settle();
        assertSame(root, top());
        assertFalse(second.isAdded());
        // On pop the root only turns visible again, with no second lazy call, and one back stack
        // entry, the root's, remains.
        assertEquals("[lazy, visible, entered, invisible, visible]", root.events.toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void popHandsTheResultToTheStarter() {
        Page picker = new Page();
        // RESULT_OK is -1, so the starter logs "result 7 -1 v".
        root.startForResult(picker, 7);
        settle();
        Bundle data = new Bundle();
        data.putString("k", "v");
        picker.setFragmentResult(Activity.RESULT_OK, data);
        picker.pop();
        settle();
        assertTrue(root.events.contains("result 7 -1 v"));

        Page cancelled = new Page();
        root.startForResult(cancelled, 8);
        settle();
        // Going back without setFragmentResult hands the starter resultCode 0 (RESULT_CANCELED)
        // and null data.
        activity.onBackPressed();
        settle();
        assertTrue(root.events.contains("result 8 0 null"));
    }

    @Test
    public void startWithPopReplacesTheTop() {
        Page second = new Page();
        root.start(second);
        settle();
        Page third = new Page();
        // startWithPop removes second and gives third second's starter, root, which stays hidden
        // underneath.
        second.startWithPop(third);
        settle();
        assertSame(third, top());
        assertFalse(second.isAdded());
        assertSame(root, third.getPreFragment());
        assertTrue(root.isHidden());
        third.pop();
        settle();
        assertSame(root, top());
    }

    @Test
    public void backGoesToTheTopFragmentThenPopsThenFinishes() {
        Page second = new Page();
        root.start(second);
        settle();
        second.consumeBack = true;
        // The top page consumes this back press, so nothing is popped.
        activity.onBackPressed();
        settle();
        assertSame(second, top());

        second.consumeBack = false;
        // Now the page declines, so the activity pops it.
        activity.onBackPressed();
        settle();
        assertSame(root, top());
        assertFalse(activity.isFinishing());

        // With only the root left, back finishes the activity instead of popping.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void childPagesFollowTheirParentsVisibility() {
        Page child = new Page();
        // A child page in root's own manager gets the same first callbacks, and turns invisible
        // when start hides root.
        root.getChildFragmentManager().beginTransaction().add(child, "child").commit();
        settle();
        assertEquals("[lazy, visible, entered]", child.events.toString());
        root.start(new Page());
        settle();
        assertEquals("invisible", child.events.get(child.events.size() - 1));
    }
}
