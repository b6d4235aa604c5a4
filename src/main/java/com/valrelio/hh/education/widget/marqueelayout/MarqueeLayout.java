/*
 * Cycles pages of adapter lines with a ViewFlipper, each page sliding up into place while the
 * previous one slides off the top. setAdapter registers an observer so that a data change calls
 * rebuild, which groups the lines into vertical pages of getLinesPerPage lines each. rebuild stops
 * flipping and nothing in it restarts, so start has to be called again after each adapter change.
 */
package com.valrelio.hh.education.widget.marqueelayout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

/**
 * Shows its adapter's lines a page at a time; while started, the pages scroll up one after the
 * other every few seconds (a single page stays still).
 */
public class MarqueeLayout extends ViewFlipper {

    private static final int INTERVAL = 3000;
    private static final int DURATION = 500;

    private MarqueeAdapter<?> adapter;
    /**
     * Rebuilds every page when the adapter calls notifyDataSetChanged.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public MarqueeLayout(Context context) {
        this(context, null);
    }

    public MarqueeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(INTERVAL);
        // The new page comes in from one page height below, while the old one moves one page
        // height up, both over 500 ms.
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    public void setAdapter(MarqueeAdapter<?> adapter) {
        // Unregisters from the previous adapter, so its changes no longer rebuild this layout.
        if (this.adapter != null) {
            this.adapter.unregisterObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerObserver(observer);
        rebuild();
    }

    public void start() {
        // A single page is not flipped, so it stays still instead of sliding in after itself.
        if (getChildCount() > 1) {
            startFlipping();
        } else {
            stopFlipping();
        }
    }

    public void stop() {
        stopFlipping();
    }

    private void rebuild() {
        stopFlipping();
        removeAllViews();
        int lines = adapter.getLinesPerPage();
        LinearLayout page = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Starts a new page every lines lines. Example: 6 lines and 2 per page make pages from
            // indices 0, 2 and 4, each holding two rows.
            if (i % lines == 0) {
                page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            // Each line is inflated into the current page, which is also the parent passed to the
            // adapter.
            page.addView(adapter.getView(page, i));
        }
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }
}
