/*
 * Converts sizes from a 360 x 640 design to this screen, using the system display metrics.
 * scaleWidth and scaleHeight turn design units into px. scaleView walks a view tree and multiplies
 * its px sizes by the width ratio.
 */
package com.renvafen.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales sizes of the design draft (360 x 640 dp) to the screen, so that they keep their share
 * of the screen width (or height).
 */
public final class SizeUtils {

    private static final float DESIGN_WIDTH = 360f;
    private static final float DESIGN_HEIGHT = 640f;

    private SizeUtils() {
    }

    public static int scaleWidth(int size) {
        // For example, on a 1080 px wide screen, scaleWidth(100) = round(100 * 1080 / 360) = 300
        // px.
        return Math.round(size * metrics().widthPixels / DESIGN_WIDTH);
    }

    public static int scaleHeight(int size) {
        return Math.round(size * metrics().heightPixels / DESIGN_HEIGHT);
    }

    /**
     * Scales a freshly inflated view tree (fixed sizes, margins, paddings, text sizes) by screen
     * width / design width. Call it once per view.
     */
    public static void scaleView(View view) {
        DisplayMetrics dm = metrics();
        // The screen width in dp divided by 360: 1080 px at density 3 gives 1.0, and the tree is
        // left alone; at density 2.75 it gives about 1.09.
        float ratio = dm.widthPixels / (DESIGN_WIDTH * dm.density);
        if (ratio != 1f) scale(view, ratio);
    }

    private static void scale(View view, float r) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Only positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative constants
            // and stay as they are.
            if (lp.width > 0) lp.width = Math.round(lp.width * r);
            if (lp.height > 0) lp.height = Math.round(lp.height * r);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(Math.round(mlp.leftMargin * r), Math.round(mlp.topMargin * r),
                        Math.round(mlp.rightMargin * r), Math.round(mlp.bottomMargin * r));
            }
        }
        view.setPadding(Math.round(view.getPaddingLeft() * r), Math.round(view.getPaddingTop() * r),
                Math.round(view.getPaddingRight() * r), Math.round(view.getPaddingBottom() * r));
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // getTextSize returns px, so the scaled size is set back in px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * r);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i), r);
            }
        }
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
