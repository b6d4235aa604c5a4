/*
 * Builds a bottom-anchored Dialog in code. builder creates the item box, the cancel button and the
 * dialog, and must run before addSheetItem, the setters or show, since they all use the views and
 * dialog it makes. Items are then added in order, each with its own listener, before the sheet is
 * shown.
 */
package com.renvafen.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelio.hh.education.R;

/**
 * A sheet of choices that slides up from the bottom, with a separate cancel button under them.
 * Picking an item closes it; cancel (the button, or back and outside taps while cancelable)
 * closes it and tells the cancel listener.
 */
public class ActionSheet {

    public interface ActionSheetItemListener {
        /** @param position the item's index in the order added, from 0 */
        void onClick(int position);
    }

    public interface ActionSheetCancelListener {
        void onCancel();
    }

    private final Context context;
    private Dialog dialog;
    private LinearLayout items;
    private ActionSheetCancelListener cancelListener;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public ActionSheet builder() {
        int pad = DialogViews.dp(context, 8);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        items = DialogViews.box(context);
        root.addView(items);

        TextView cancel = DialogViews.button(context, DialogViews.BLUE);
        cancel.setText("取消");
        LinearLayout cancelBox = DialogViews.box(context);
        cancelBox.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DialogViews.dp(context, 48)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        root.addView(cancelBox, lp);
        // Uses cancel() rather than dismiss() so the dialog's cancel listener runs, the same path
        // that back and outside taps take.
        cancel.setOnClickListener(v -> dialog.cancel());

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        // The listener is read only when the cancel happens, so setCancelListener may be called
        // after builder.
        dialog.setOnCancelListener(d -> {
            if (cancelListener != null) cancelListener.onCancel();
        });
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Full width at the bottom of the screen, and as tall as its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    /** @param color the text colour as "#rrggbb" */
    public ActionSheet addSheetItem(String text, String color, ActionSheetItemListener listener) {
        // Items alternate with separators, so n items give 2n − 1 children and (2n − 1 + 1) / 2 =
        // n is the new index. With no items, (0 + 1) / 2 = 0 and no separator goes first. E.g.
        // after two items there are three children, so the third item gets index 2.
        int position = (items.getChildCount() + 1) / 2;
        if (position > 0) items.addView(DialogViews.line(context, false));
        TextView item = DialogViews.button(context, Color.parseColor(color));
        item.setText(text);
        item.setOnClickListener(v -> {
            // dismiss() does not count as a cancel, so picking an item never reaches the cancel
            // listener.
            dialog.dismiss();
            listener.onClick(position);
        });
        items.addView(item, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DialogViews.dp(context, 48)));
        return this;
    }

    public ActionSheet setCancelListener(ActionSheetCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public ActionSheet setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheet setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
