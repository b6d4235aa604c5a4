package com.valrelio.hh.education.widget;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter that recycles its page views: a page taken out is handed back as convertView
 * to the next {@link #instantiateItem(View, ViewGroup, int)}.
 * <p>
 * Override either {@link #getRealCount()}, the number of distinct pages (the pager then loops:
 * {@link #getCount()} repeats them, positions are to be taken modulo the real count, and the
 * pager starts in the middle on a multiple of it), or {@link #getCount()} for a plain pager whose
 * real count is its count.
 */
public abstract class BasePagerAdapter<T extends ViewPager> extends RecyclingPagerAdapter {

    /** How many times a looping adapter repeats its pages. */
    private static final int LOOPS = 200;

    protected final T viewPager;
    private boolean centered;

    public BasePagerAdapter(T viewPager) {
        this.viewPager = viewPager;
    }

    public abstract View instantiateItem(View convertView, ViewGroup container, int position);

    public int getRealCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        int real = getRealCount();
        return real > 1 ? real * LOOPS : real;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        return instantiateItem(convertView, container, position);
    }

    /** Pages are rebuilt on every data change. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        int real = getRealCount();
        if (!centered && viewPager != null && real > 0 && getCount() > real) {
            centered = true;
            viewPager.post(() -> viewPager.setCurrentItem(getCount() / 2 / real * real, false));
        }
    }
}
