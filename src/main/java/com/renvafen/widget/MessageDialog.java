/*
 * An alert with a title, a message and a button row, built in code. builder() creates every view
 * hidden, along with the Dialog around them. Each setter fills one view and makes it visible.
 * show() then sets the message spacing and the divider between the buttons from what has become
 * visible. Because show() does this last, the setters may run in any order, but they all need
 * builder() first, as show() does.
 */
package com.renvafen.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvafen.utils.ScreenUtil;
import com.valrelio.hh.education.R;

/**
 * An alert in a white rounded box: title, message and up to two buttons (cancel on the left,
 * the action in blue on the right). Either button closes it. Chain
 * {@code new MessageDialog(ctx).builder().setTitle(..).setMessage(..).setNegativeButton(..)
 * .setPositiveButton(..).show()}; what is not set is not shown.
 */
public class MessageDialog {

    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;
    /**
     * The vertical divider in the button row, which show() switches on or off.
     */
    private View buttonLine;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public MessageDialog builder() {
        LinearLayout box = DialogViews.box(context);
        int pad = DialogViews.dp(context, 16);
        titleView = DialogViews.text(context, 17, DialogViews.TEXT);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(pad, pad, pad, 0);
        // Title and message start GONE, so one that is never set takes no space.
        titleView.setVisibility(View.GONE);
        messageView = DialogViews.text(context, 15, DialogViews.TEXT);
        messageView.setVisibility(View.GONE);
        box.addView(titleView);
        box.addView(messageView);
        box.addView(DialogViews.line(context, false));

        LinearLayout buttons = new LinearLayout(context);
        negativeButton = DialogViews.button(context, DialogViews.TEXT);
        positiveButton = DialogViews.button(context, DialogViews.BLUE);
        buttonLine = DialogViews.line(context, true);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(negativeButton);
        buttons.addView(buttonLine);
        buttons.addView(positiveButton);
        box.addView(buttons);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        // Width is 75% of the reported screen width, so 1080 gives 810.
        dialog.setContentView(box, new ViewGroup.LayoutParams(
                (int) (ScreenUtil.getScreenWidth(context) * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public MessageDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    public MessageDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    /**
     * Shared by both buttons: it sets the label and reveals the button. On click it closes the
     * dialog before calling the listener, which may be null.
     */
    private MessageDialog setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(v);
        });
        return this;
    }

    public void show() {
        int pad = DialogViews.dp(context, 16);
        // With a title above it, the message gets half padding on top, 8dp instead of 16dp, so it
        // sits closer to the title.
        messageView.setPadding(pad, titleView.getVisibility() == View.VISIBLE ? pad / 2 : pad, pad, pad);
        // The vertical divider shows only between two buttons. With one button it hides, and that
        // button's weight makes it span the whole row.
        buttonLine.setVisibility(negativeButton.getVisibility() == View.VISIBLE
                && positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        dialog.show();
    }
}
