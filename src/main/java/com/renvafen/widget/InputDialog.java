/*
 * A text-entry dialog built in code. builder() puts a framed single-line EditText above a row of
 * two buttons and wraps them in a Dialog. The two setters give each button its label and click
 * handling, and show() displays the dialog. builder() must be called first, because the setters
 * and show() use the input, buttons and dialog that it creates.
 */
package com.renvafen.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvafen.utils.ScreenUtil;
import com.valrelio.hh.education.R;

/**
 * A one-line text entry with cancel and confirm buttons; confirm hands the typed text (trimmed)
 * to its listener. Either button closes it.
 */
public class InputDialog {

    /**
     * Receives the entered text with surrounding whitespace removed, so input made only of spaces
     * arrives as an empty string.
     */
    public interface OnConfirmListener {
        void onConfirm(String text);
    }

    private final Context context;
    private Dialog dialog;
    private EditText input;
    private TextView negativeButton;
    private TextView positiveButton;

    public InputDialog(Context context) {
        this.context = context;
    }

    public InputDialog builder() {
        LinearLayout box = DialogViews.box(context);
        int pad = DialogViews.dp(context, 16);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setTextColor(DialogViews.TEXT);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(1, DialogViews.LINE);
        frame.setCornerRadius(DialogViews.dp(context, 4));
        input.setBackground(frame);
        // Half of the 16dp margin, which is 8dp, on every side inside the frame.
        input.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad, pad, pad, pad);
        box.addView(input, lp);
        box.addView(DialogViews.line(context, false));

        LinearLayout buttons = new LinearLayout(context);
        negativeButton = DialogViews.button(context, DialogViews.TEXT);
        positiveButton = DialogViews.button(context, DialogViews.BLUE);
        buttons.addView(negativeButton);
        buttons.addView(DialogViews.line(context, true));
        buttons.addView(positiveButton);
        box.addView(buttons);

        dialog = new Dialog(context, R.style.InputDialogStyle);
        // Width is 80% of the screen width that ScreenUtil reports, truncated to an int, so 1080
        // gives 864.
        dialog.setContentView(box, new ViewGroup.LayoutParams(
                (int) (ScreenUtil.getScreenWidth(context) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public InputDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        // The dialog closes before the listener runs, and a null listener only closes it.
        negativeButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(v);
        });
        return this;
    }

    public InputDialog setPositiveButton(String text, OnConfirmListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(v -> {
            dialog.dismiss();
            // The text is read after dismiss, which hides the window but leaves the EditText's
            // content in place.
            listener.onConfirm(input.getText().toString().trim());
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
