/*
 * Lays out the adapter's item views in rows that wrap and keeps one of them selected.
 * notifyDataChanged rebuilds every child from the adapter and wires its click to select followed
 * by the listener. The selection survives a rebuild through selectedKey: the rebuilt view whose
 * adapter key equals it is selected again. onMeasure and onLayout apply the same wrapping rule, so
 * the rows that are measured are the rows that get placed. The four layout-params overrides keep
 * each child on MarginLayoutParams, because both passes cast to that type.
 */
package com.valrelio.hh.education.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its adapter's item views out left to right, wrapping onto a new row when one is full. A
 * tapped item becomes the selected one (single choice, shown through the view's selected state)
 * and is reported to the listener; after {@link #notifyDataChanged()} the item with the same key
 * stays selected.
 */
public class AutoFlowLayout<T> extends ViewGroup {

    /**
     * Called after the tapped item has become the selected one, with its adapter position and
     * view.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private AutoFlowAdapter<T> adapter;
    private OnItemClickListener listener;
    /**
     * Refers to a view that is currently a child; it is reset to null whenever the children are
     * rebuilt.
     */
    private View selectedView;
    /**
     * The adapter key of the selection; it outlives the views and is how a rebuild finds the item
     * again.
     */
    private String selectedKey;

    public AutoFlowLayout(Context context) {
        this(context, null);
    }

    public AutoFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(AutoFlowAdapter<T> adapter) {
        this.adapter = adapter;
        // A new adapter starts with nothing selected, so a key left over from the old data is
        // never reapplied.
        selectedKey = null;
        notifyDataChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** The selected item's view, or null while nothing is selected. */
    public View getSelectedView() {
        return selectedView;
    }

    /** Rebuilds the item views from the adapter. */
    public void notifyDataChanged() {
        // The old children are gone, so the reference to the old selected view would be stale.
        removeAllViews();
        selectedView = null;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final String key = adapter.getSpecKey(i);
            final View child = adapter.getView(i);
            // Each click selects the child before the listener runs, so getSelectedView already
            // returns it inside the callback. Tapping the item that is already selected keeps it
            // selected.
            child.setOnClickListener(v -> {
                select(child, key);
                if (listener != null) {
                    listener.onItemClick(position, child);
                }
            });
            addView(child);
            // If several items share the selected key, each match is selected in turn and the last
            // one wins, because select clears the previous view.
            if (key.equals(selectedKey)) {
                select(child, key);
            }
        }
        // If no rebuilt item has the old key, the key is dropped so that a later rebuild cannot
        // bring back a selection that has gone.
        if (selectedView == null) {
            selectedKey = null;
        }
    }

    /**
     * Clears the old view's selected state before setting the new one, which keeps the choice
     * single.
     */
    private void select(View child, String key) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = child;
        selectedKey = key;
        child.setSelected(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so every child stays on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Wraps when the next child would overrun the row. Example: a limit of 300 and widths
            // 120, 120, 100 give x = 240 after the second child; 240 + 100 > 300, so the third
            // child starts a new row and the first row's height is added. The x > 0 check puts a
            // child wider than the limit alone on its own row instead of leaving an empty row
            // above it.
            if (bounded && x > 0 && x + w > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, h);
        }
        // Adds the last row, which no wrap has counted yet.
        height += rowHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Uses the same wrap test as onMeasure, but measured against the actual width and
            // offset by the left padding.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(),
                    y + lp.topMargin + child.getMeasuredHeight());
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Returns MarginLayoutParams because onMeasure and onLayout cast every child's params to
        // that type.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for plain LayoutParams makes addView convert them through
        // generateLayoutParams(LayoutParams), so that cast always succeeds.
        return p instanceof MarginLayoutParams;
    }
}
