/*
 * Builds a list row that scrolls its own content left to expose a menu placed beyond its right
 * edge. The row's horizontal scroll offset is its only state: 0 means closed, and the menu's width
 * means fully open. SwipeTouchListener drags the row with dragTo and settles it with open or
 * close, both of which go through the Scroller that computeScroll advances frame by frame. A
 * single listener tracks the one open row in a RecyclerView and closes it when a touch lands
 * elsewhere.
 */
package com.valrelio.hh.education.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row whose first child is the content and whose second child, the menu (e.g. a delete
 * button), lies hidden to the right of it. Swiping the row left reveals the menu; the row then
 * settles open or closed. The swipes are read by {@link SwipeTouchListener}, added to the
 * RecyclerView, which also keeps at most one row open.
 */
public class SwipeItemLayout extends ViewGroup {

    private final Scroller scroller;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    /**
     * Returns the second child, or null when the row has only its content, in which case the row
     * cannot open because menuWidth is 0.
     */
    private View menu() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int menuWidth() {
        View menu = menu();
        return menu == null ? 0 : menu.getMeasuredWidth();
    }

    /**
     * Any positive offset counts as open, including a row that is partly dragged or still
     * settling.
     */
    public boolean isOpen() {
        return getScrollX() > 0;
    }

    public void open() {
        settleTo(menuWidth());
    }

    public void close() {
        settleTo(0);
    }

    /**
     * Stops any running animation first, so a new settle starts from the current offset rather
     * than from the old one's end. The invalidate call brings about the computeScroll frames that
     * carry the settle out over 250 ms.
     */
    private void settleTo(int x) {
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    /**
     * Clamps the offset to the menu. With a 180 px menu, x = 250 scrolls to 180 and x = -20
     * scrolls to 0, so the content never slides right and never goes past the menu.
     */
    private void dragTo(int x) {
        scroller.forceFinished(true);
        scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
    }

    @Override
    public void computeScroll() {
        // Advances the settle one frame and schedules the next, until the Scroller reports it has
        // finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes its size from the content. The content is then measured again at EXACTLY
        // that size, so it fills the row whatever size it asked for first.
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        View menu = menu();
        if (menu != null) {
            // The menu's width comes from its own layout params, capped at the row width, and it
            // is stretched to the row's full height.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        getChildAt(0).layout(0, 0, width, b - t);
        View menu = menu();
        if (menu != null) {
            // Places the menu just past the right edge, so that scrolling by menuWidth slides it
            // into view.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), b - t);
        }
    }

    /** A recycled row comes back closed. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }

    /**
     * Drives the {@link SwipeItemLayout} rows of a RecyclerView: a horizontal drag on a row moves
     * it; letting go leaves it open if it was flung left or dragged past half the menu. A touch
     * anywhere while a row is open closes that row and is consumed, unless it lands on the open
     * row's menu.
     */
    public static class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

        /**
         * Pixels the finger must move sideways before a touch becomes a drag.
         */
        private final int touchSlop;
        private final int minFling;
        private SwipeItemLayout target;
        /**
         * The row left open by the last release; the listener clears it whenever it closes that
         * row, so at most one row stays open.
         */
        private SwipeItemLayout openRow;
        private float downX, downY;
        /**
         * The target's offset at ACTION_DOWN, so a drag that starts on an open row continues from
         * that offset rather than from 0.
         */
        private int startScroll;
        private boolean dragging;
        /**
         * Set when this gesture should close the open row on release instead of reaching the row's
         * views.
         */
        private boolean swallow;
        private VelocityTracker velocity;

        public SwipeTouchListener(Context context) {
            ViewConfiguration config = ViewConfiguration.get(context);
            touchSlop = config.getScaledTouchSlop();
            minFling = config.getScaledMinimumFlingVelocity();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    swallow = false;
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    target = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    if (velocity != null) {
                        velocity.clear();
                    }
                    if (openRow != null && openRow.isOpen()) {
                        // The menu's left edge in RecyclerView coordinates is the row's right edge
                        // minus the scroll offset. Example: with a right edge of 1080 and an
                        // offset of 200 the menu begins at 880, so a touch at x = 900 counts as on
                        // the menu.
                        boolean onMenu = target == openRow && e.getX() >= openRow.getRight() - openRow.getScrollX();
                        // A touch outside the open row closes it. Returning true claims the whole
                        // gesture, and since dragging stays false, onTouchEvent ignores the rest
                        // of it.
                        if (!onMenu && target != openRow) {
                            openRow.close();
                            openRow = null;
                            swallow = true;
                            return true;
                        }
                        if (!onMenu) {
                            // a tap on the open row's content closes it; a drag moves it
                            swallow = true;
                        }
                    }
                    // A touch outside any swipe row leaves target null, so neither the drag test
                    // nor onTouchEvent will move anything.
                    if (target != null) {
                        startScroll = target.getScrollX();
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    track(e);
                    float dx = e.getX() - downX;
                    // A drag starts only when the horizontal move passes the slop and is larger
                    // than the vertical one, so vertical list scrolling is not taken over.
                    if (target != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        dragging = true;
                        // Stops the RecyclerView's parents from intercepting the drag, and
                        // returning true passes the rest of the gesture to onTouchEvent.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    // Reached by a tap on the open row's content that never became a drag: the row
                    // closes and the tap is consumed.
                    if (swallow && openRow != null) {
                        openRow.close();
                        openRow = null;
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            track(e);
            if (!dragging || target == null) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger left increases the offset. Example: from closed, a finger
                    // 100 px left of downX gives dragTo(100).
                    target.dragTo(startScroll + (int) (downX - e.getX()));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Velocity is in pixels per second, and a negative value means the finger
                    // moved left.
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    // Opens on a leftward fling above minFling, or, without a rightward fling,
                    // when the row is past half the menu. Example: with a 200 px menu, an offset
                    // of 120 and vx = 0 the row opens; the same offset with a fast rightward fling
                    // closes it.
                    boolean open = vx < -minFling || (vx <= minFling && target.getScrollX() > target.menuWidth() / 2);
                    if (open) {
                        target.open();
                        // Any other open row was already closed at ACTION_DOWN, so replacing
                        // openRow here leaves only one row open.
                        openRow = target;
                    } else {
                        target.close();
                        if (openRow == target) {
                            openRow = null;
                        }
                    }
                    dragging = false;
                    break;
                default:
                    break;
            }
        }

        /**
         * Creates the tracker on first use and feeds it every event, so the release has a velocity
         * to read.
         */
        private void track(MotionEvent e) {
            if (velocity == null) {
                velocity = VelocityTracker.obtain();
            }
            velocity.addMovement(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
