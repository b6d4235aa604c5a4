/*
 * Builds, in code, a white dialog pinned to the bottom of the screen, with a grey bar of two text
 * buttons over a row of equal-width NumberPicker wheels. Subclasses call addWheel from their
 * constructors, set each wheel's range, and implement onConfirm to read the values. show, dismiss
 * and setCancelable pass straight to the dialog. The cyclic flag is kept here and pushed to every
 * wheel by applyCyclic, which subclasses call again after they change a range.
 */
package com.renvafen.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom dialog with a "取消 / 确定" bar over a row of wheels. 确定 reports the wheels'
 * values through {@link #onConfirm()} and closes the dialog; 取消 only closes it.
 */
public abstract class BasePickerView {

    protected final Context context;
    private final Dialog dialog;
    private final LinearLayout wheelRow;
    /**
     * Every wheel made by addWheel, in the order added; the confirm button and applyCyclic walk
     * this list.
     */
    private final List<NumberPicker> wheels = new ArrayList<>();
    /**
     * Starts true, so new wheels wrap once applyCyclic has run on them.
     */
    private boolean cyclic = true;

    protected BasePickerView(Context context) {
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0xFFF5F5F5);
        TextView cancel = barButton("取消");
        TextView submit = barButton("确定");
        View gap = new View(context);
        bar.addView(cancel);
        // The zero-width gap with weight 1 takes all spare width, which pushes 取消 to the left edge
        // and 确定 to the right.
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(submit);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        wheelRow = new LinearLayout(context);
        wheelRow.setGravity(Gravity.CENTER);
        root.addView(wheelRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Pins the dialog to the bottom edge at full screen width, with its height following
            // the content.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(v -> dismiss());
        // On 确定, focus leaves each wheel, then the dialog closes, then onConfirm runs, so a
        // listener that calls show() again reopens the picker.
        submit.setOnClickListener(v -> {
            for (NumberPicker wheel : wheels) {
                wheel.clearFocus();
            }
            dismiss();
            onConfirm();
        });
    }

    /** Called by 确定 with the wheels at the values shown. */
    protected abstract void onConfirm();

    protected NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(context);
        // Keeps the wheel's inner text field from taking focus, so values change by scrolling
        // rather than by typing.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Width 0 with weight 1 splits the row equally: three wheels get a third each.
        wheelRow.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wheels.add(wheel);
        return wheel;
    }

    /** Re-applies the cyclic setting; a wheel resets it whenever its range changes. */
    protected void applyCyclic() {
        for (NumberPicker wheel : wheels) {
            wheel.setWrapSelectorWheel(cyclic);
        }
    }

    /** Whether scrolling past the last value comes back to the first. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        applyCyclic();
    }

    /** Whether the back key and a touch outside close the picker. */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private TextView barButton(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(0xFF333333);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Converts dp to px with the context's density and rounds: at density 2.0, dp(44) gives the 88
     * px bar height.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
