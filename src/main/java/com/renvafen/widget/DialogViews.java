/*
 * Static helpers that build dialog views in code: box makes the white rounded vertical container,
 * text and button make centred labels, and line makes separators, with dp turning dp sizes into
 * pixels for all of them. InputDialog and MessageDialog stack these into a box, ending with a
 * horizontal row of button, vertical line, button.
 */
package com.renvafen.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The pieces the code-built dialogs share: a white rounded box, hairlines and text buttons.
 */
final class DialogViews {

    static final int TEXT = Color.parseColor("#333333");
    static final int BLUE = Color.parseColor("#3994f1");
    static final int LINE = Color.parseColor("#E5E5E5");

    private DialogViews() {
    }

    static int dp(Context context, float dp) {
        // Scales by display density and rounds to whole pixels, so 16dp at density 2.75 gives
        // 44px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout box(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(context, 8));
        box.setBackground(bg);
        return box;
    }

    static TextView text(Context context, float sp, int color) {
        TextView tv = new TextView(context);
        // The size is in sp, so the system font scale enlarges it.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /** A 48dp high text button that greys while pressed; weight 1 in a horizontal row. */
    static TextView button(Context context, int color) {
        TextView tv = text(context, 16, color);
        StateListDrawable bg = new StateListDrawable();
        // Only the pressed state has a drawable, so the button has no background at other times.
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x11000000));
        tv.setBackground(bg);
        // Width 0 with weight 1 makes visible buttons share the row equally, and a single visible
        // button fills the whole row.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, dp(context, 48), 1));
        return tv;
    }

    static View line(Context context, boolean vertical) {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        // Thickness is 1 pixel, not dp, so it stays a hairline at every density.
        line.setLayoutParams(vertical ? new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return line;
    }
}
