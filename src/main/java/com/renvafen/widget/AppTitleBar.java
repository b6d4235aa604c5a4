/*
 * Builds a title bar in code as three RelativeLayout children: a left row anchored to the left
 * edge, a title centred in the whole bar, and a right row anchored to the right edge. The left and
 * right texts start hidden and appear through setText, which ties their visibility to whether they
 * have text. The right image appears once a resource is set. The right title and image can also
 * come from the layout's styled attributes, which are read at the end of the constructor.
 */
package com.renvafen.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelio.hh.education.R;

/**
 * The screens' title bar: on the left a back image and an optional text (one click area, the
 * text can also take its own listener), the title in the centre, and on the right an optional
 * text and image slot 3. Texts and the right image show once set; an empty text hides its view.
 * Height and background come from the layout.
 */
public class AppTitleBar extends RelativeLayout {

    private final LinearLayout leftLayout;
    private final ImageView leftImage;
    private final TextView leftTitle;
    private final TextView title;
    private final TextView rightTitle;
    private final ImageView rightImage3;

    public AppTitleBar(Context context) {
        this(context, null);
    }

    public AppTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = dp(12);
        int textColor = Color.parseColor("#333333");

        leftLayout = new LinearLayout(context);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        leftImage = new ImageView(context);
        leftImage.setPadding(pad, 0, pad, 0);
        // The default back image; setLeftImageResource replaces it.
        leftImage.setImageResource(R.drawable.titlebar_back_dark_selector);
        leftLayout.addView(leftImage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        leftTitle = text(15, textColor);
        leftTitle.setPadding(0, 0, pad, 0);
        leftLayout.addView(leftTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Matches the bar's height, so the whole left row, image and text together, is one tall
        // tap target for setLeftLayoutClickListener.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftLayout, lp);

        title = text(17, textColor);
        // Unlike the side texts, the title stays visible even with no text; setTitle does not
        // change its visibility.
        title.setVisibility(VISIBLE);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Capped at half the screen width and ellipsized at the end; e.g. on a 1080 px wide screen
        // a long title stops at 540 px.
        title.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(title, lp);

        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);
        rightTitle = text(15, textColor);
        rightTitle.setPadding(pad, 0, pad, 0);
        rightLayout.addView(rightTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rightImage3 = new ImageView(context);
        rightImage3.setPadding(pad, 0, pad, 0);
        rightImage3.setVisibility(GONE);
        rightLayout.addView(rightImage3, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightLayout, lp);

        // The right-hand action a screen only listens to is given in its layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppTitleBar);
        // A missing attribute gives null, which setText treats as empty, so the right text stays
        // hidden.
        setRightTitle(a.getString(R.styleable.AppTitleBar_atb_rightTitle));
        // Checked first so the image stays hidden when the layout names none.
        if (a.hasValue(R.styleable.AppTitleBar_atb_rightImage3)) {
            setRightImage3Resource(a.getResourceId(R.styleable.AppTitleBar_atb_rightImage3, 0));
        }
        // A TypedArray must be recycled once it has been read.
        a.recycle();
    }

    private TextView text(float sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        // Every text made here starts hidden; setText shows it once it has content.
        tv.setVisibility(GONE);
        return tv;
    }

    private int dp(float dp) {
        // E.g. at density 3, dp(12) is 36 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null and "" both hide the view, so it takes no space in its row.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setLeftLayoutClickListener(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setLeftTitleClickListener(OnClickListener listener) {
        // Once the text has its own listener it takes taps on itself, and those taps no longer
        // reach the left layout's listener.
        leftTitle.setOnClickListener(listener);
    }

    public void setLeftImageResource(@DrawableRes int resId) {
        leftImage.setImageResource(resId);
    }

    public void setLeftTitle(String text) {
        setText(leftTitle, text);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public TextView getTitle() {
        // Gives callers the view itself, for styling beyond setTitle.
        return title;
    }

    public void setRightTitle(String text) {
        setText(rightTitle, text);
    }

    public void setRightTitleClickListener(OnClickListener listener) {
        rightTitle.setOnClickListener(listener);
    }

    public void setRightImage3Resource(@DrawableRes int resId) {
        rightImage3.setImageResource(resId);
        // Shows the image whatever resource is given; nothing here hides it again.
        rightImage3.setVisibility(VISIBLE);
    }

    public void setRightImage3ClickListener(OnClickListener listener) {
        rightImage3.setOnClickListener(listener);
    }

    public View getRightImage3() {
        return rightImage3;
    }
}
