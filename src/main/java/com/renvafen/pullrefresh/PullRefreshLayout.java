/*
 * Lays out a header row above the content child and moves both down by one shared offset: at
 * offset 0 the header is hidden above the top, and at headerHeight it is fully shown. Touch
 * handling turns a downward drag into offset changes, and animateOffsetTo moves the offset
 * smoothly. updateHeader sets the text and the spinner from the offset and the refreshing flag.
 * The refreshing flag blocks new pulls, and only finishRefresh clears it.
 */
package com.renvafen.pullrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvafen.pullrefresh.listener.PullRefreshCallback;

/**
 * Pull-to-refresh around its single child. Dragging down while the child is scrolled to its top
 * (and the layout is enabled) pulls the child down at half the finger's speed and reveals a
 * header above it; releasing once the header is fully shown starts a refresh: the header stays,
 * the callback's onRefresh runs, and finishRefresh() slides everything back.
 */
public class PullRefreshLayout extends ViewGroup {

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    /**
     * 60 dp in px, used both as the header's height and as the offset that arms a refresh; at
     * density 3 it is 180 px.
     */
    private final int headerHeight;
    private final int touchSlop;
    private View target;
    private PullRefreshCallback callback;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    /**
     * Pixels the child is moved down; the header's bottom edge sits at this y.
     */
    private int offset;
    private ValueAnimator animator;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context);
        header.addView(headerProgress, new LinearLayout.LayoutParams(headerHeight / 2, headerHeight / 2));
        headerText = new TextView(context);
        headerText.setPadding(headerHeight / 4, 0, 0, 0);
        header.addView(headerText);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        updateHeader();
    }

    public void setPullRefreshListener(PullRefreshCallback callback) {
        this.callback = callback;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the header and starts a refresh, as a completed pull would; nothing happens while a
     * refresh is running.
     */
    public void autoRefresh() {
        if (!refreshing) {
            startRefreshing();
        }
    }

    /**
     * Ends the refresh and slides the header away.
     */
    public void finishRefresh() {
        refreshing = false;
        updateHeader();
        animateOffsetTo(0);
    }

    private void startRefreshing() {
        refreshing = true;
        updateHeader();
        animateOffsetTo(headerHeight);
        // The callback runs at once, while the header is still sliding into place.
        if (callback != null) {
            callback.onRefresh();
        }
    }

    private View getTarget() {
        if (target == null) {
            // The header is added in the constructor, and the loop keeps the last child that is
            // not the header, caching it in target.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != header) {
                    target = getChildAt(i);
                }
            }
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (getTarget() != null) {
            // With no height limit, as inside a scroll container, the layout takes the child's own
            // height; otherwise the child fills the given height exactly.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                getTarget().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                height = getTarget().getMeasuredHeight();
            } else {
                getTarget().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // At offset 0 the header spans -headerHeight to 0, above the top edge, so it is not drawn
        // inside the layout.
        header.layout(0, offset - headerHeight, width, offset);
        if (getTarget() != null) {
            getTarget().layout(0, offset, width, offset + getTarget().getMeasuredHeight());
        }
    }

    private boolean canPull() {
        // canScrollVertically(-1) is false when the child cannot scroll further up, meaning it
        // sits at its top; pulling is refused while a refresh runs.
        return isEnabled() && !refreshing && getTarget() != null && !getTarget().canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the touch slop claims the gesture; upward moves stay
                // with the child for normal scrolling.
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                // Up, cancel and pointer events reset the flag and leave the gesture with the
                // child.
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Returning true keeps the rest of a gesture the child did not take, so a pull can
                // still start over a child that ignores touches.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull() && ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The slop is subtracted so the offset starts at 0 when dragging begins, and
                    // the result is halved: with slop 24, a 264 px drag gives (264 - 24) / 2 =
                    // 120. With a 180 px header, the finger must travel 384 px to arm a refresh.
                    setOffset((int) Math.max(0, (ev.getY() - downY - touchSlop) / 2));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // An armed release animates to headerHeight, back down from any overshoot, and
                    // starts the refresh; a short pull slides back to 0.
                    if (offset >= headerHeight) {
                        startRefreshing();
                    } else {
                        animateOffsetTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void setOffset(int value) {
        offset = value;
        updateHeader();
        requestLayout();
    }

    private void updateHeader() {
        headerProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // The text switches to the release prompt as soon as the pull reaches headerHeight.
        headerText.setText(refreshing ? "正在刷新..." : offset >= headerHeight ? "释放立即刷新" : "下拉刷新");
    }

    private void animateOffsetTo(int to) {
        // Any running animation is cancelled first, so two animations never set the offset in
        // turn.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so a release at 120 px slides 120 px back over 200 ms.
        animator = ValueAnimator.ofInt(offset, to).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
