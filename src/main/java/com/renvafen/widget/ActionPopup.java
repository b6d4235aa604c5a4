package com.renvafen.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renvafen.utils.ScreenUtil;

/**
 * A popup menu shown under an anchor, with an arrow on top that points at the anchor's centre.
 * The arrow position says which way the popup leans: 0 left (marginX from the screen's left
 * edge), 1 centred under the anchor, 2 right (marginX from the right edge). It sits marginY
 * below the anchor. Back or a tap outside closes it.
 */
public class ActionPopup {

    private final Context context;
    private final PopupWindow popup;
    private final LinearLayout root;
    private final ImageView arrow;
    private int arrowPosition = 1;
    private int animStyle;
    private int marginX;
    private int marginY;

    public ActionPopup(Context context) {
        this.context = context;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        arrow = new ImageView(context);
        root.addView(arrow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> setBackgroundAlpha(1f));
    }

    public ActionPopup setContentView(View view) {
        if (root.getChildCount() > 1) root.removeViewAt(1);
        root.addView(view);
        return this;
    }

    public ActionPopup setArrowDrawable(@DrawableRes int resId) {
        arrow.setImageResource(resId);
        return this;
    }

    public ActionPopup setArrowPosition(int position) {
        arrowPosition = position;
        return this;
    }

    /** 0 for none, otherwise the popup fades and zooms in and out. */
    public ActionPopup setAnimStyle(int style) {
        animStyle = style;
        return this;
    }

    public ActionPopup setMarginX(int px) {
        marginX = px;
        return this;
    }

    public ActionPopup setMarginY(int px) {
        marginY = px;
        return this;
    }

    public void showAt(View parent, View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(spec, spec);
        int width = root.getMeasuredWidth();
        int anchorCentre = location[0] + anchor.getWidth() / 2;
        int x = arrowPosition == 0 ? marginX
                : arrowPosition == 2 ? ScreenUtil.getScreenWidth(context) - marginX - width
                : anchorCentre - width / 2;
        int arrowWidth = arrow.getMeasuredWidth();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        lp.leftMargin = Math.max(0, Math.min(width - arrowWidth, anchorCentre - x - arrowWidth / 2));
        arrow.setLayoutParams(lp);
        popup.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, location[1] + anchor.getHeight() + marginY);
    }

    public void dismiss() {
        popup.dismiss();
    }

    /** Dims the screen behind the popup (1 = not dimmed); undone when the popup closes. */
    public void setBackgroundAlpha(float alpha) {
        if (!(context instanceof Activity)) return;
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.alpha = alpha;
        window.setAttributes(attrs);
    }
}
