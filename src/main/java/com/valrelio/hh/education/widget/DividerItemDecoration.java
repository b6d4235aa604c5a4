/*
 * Reserves a strip of size pixels after each RecyclerView item and paints it with a single colour.
 * getItemOffsets makes room below or to the right of the item, and onDraw fills that room for each
 * attached child. Any orientation value other than 0 is handled as the vertical-line case.
 */
package com.valrelio.hh.education.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A plain line after each item. orientation is that of the line: 0 (horizontal) puts it under
 * each item of a vertical list, 1 (vertical) to the right of each item of a horizontal list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerItemDecoration(Context context, int orientation, int size, int color) {
        this.orientation = orientation;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset adds space outside the item's bounds, so the item keeps its own size and
        // onDraw draws only into this gap.
        if (orientation == 0) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == 0) {
                // The line starts just past the item's bottom margin and shifts by the
                // translation, so it moves with the item during item animations.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                // Same as the horizontal case but along x: the line starts past the right margin
                // and runs the full padded height.
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                canvas.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
