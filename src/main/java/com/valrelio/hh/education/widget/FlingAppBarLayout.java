/*
 * Makes a collapsing app bar answer flings in the direction the content last scrolled, not the
 * sign the fling reports. FlingAppBarBehavior is attached as the default behavior and records the
 * sign of each nested pre-scroll `dy` in `isScrollingDown`. The next nested fling reads that flag
 * to correct the velocity's sign. For RecyclerView targets flinging upward, it also sets the
 * consumed flag from how far the list is from its top. Only after that does it hand the fling to
 * AppBarLayout.Behavior.
 */
package com.valrelio.hh.education.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

@CoordinatorLayout.DefaultBehavior(FlingAppBarLayout.FlingAppBarBehavior.class)
public class FlingAppBarLayout extends AppBarLayout {
    public FlingAppBarLayout(Context context) {
        super(context);
    }

    public FlingAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class FlingAppBarBehavior extends AppBarLayout.Behavior {

        /**
         * Rewritten on every nested pre-scroll, so it holds the direction of the most recent
         * scroll step only; it is false until the first pre-scroll, and a zero `dy` also counts as
         * not scrolling down.
         */
        private boolean isScrollingDown;

        @Override
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            return adjustNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        }

        @Override
        public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY) {
            return superNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed) {
            trackScrollDirection(coordinatorLayout, abl, target, dx, dy, consumed);
        }

        public void trackScrollDirection(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed) {
            super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed);
            // Stored after the superclass has handled the step, so the direction is ready for the
            // fling that follows the gesture.
            isScrollingDown = dy > 0;
        }

        public boolean superNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY) {
            return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
        }

        // Adjusts the fling velocity and the consumed flag before passing the fling on
        public boolean adjustNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            // Adjust velocity, based on scroll direction
            if ((velocityY > 0 && !isScrollingDown) || (velocityY < 0 && isScrollingDown)) {
                // For example, velocityY 1200 after a last step with dy -5 (not scrolling down)
                // becomes -1200; a velocity of exactly 0 is never flipped.
                velocityY *= -1;
            }

            // When flinging up a RecyclerView, the fling counts as consumed only if the list is past its first items
            if (target instanceof RecyclerView && velocityY < 0) {
                final RecyclerView recyclerView = (RecyclerView) target;
                final View firstChild = recyclerView.getChildAt(0);
                final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
                // The first attached child stands for the first visible row. For example, when it
                // is at adapter position 5 the fling counts as consumed, while at position 2, or
                // at RecyclerView.NO_POSITION (-1), it does not.
                consumed = childAdapterPosition > 3;
            }

            // Receives the possibly flipped velocity and the rewritten consumed flag; the return
            // value of onNestedPreFling is left to the superclass.
            return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        }

    }
}
