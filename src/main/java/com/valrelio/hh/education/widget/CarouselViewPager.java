package com.valrelio.hh.education.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that turns to the next page by itself every few seconds while started, going back
 * to the first page after the last.
 */
public class CarouselViewPager extends ViewPager {

    private static final long INTERVAL = 4000;

    private boolean running;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next < getAdapter().getCount() ? next : 0, next < getAdapter().getCount());
            }
            postDelayed(this, INTERVAL);
        }
    };

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 0 starts (or restarts) the turning, 1 stops it. */
    public void setLifeCycle(int lifeCycle) {
        removeCallbacks(turn);
        running = lifeCycle == 0;
        if (running) {
            postDelayed(turn, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            setLifeCycle(0);
        }
    }
}
