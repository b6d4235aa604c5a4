/*
 * Lays out a horizontal, centered row of indicator dots, one ImageView per dot, sized and spaced
 * from XML attributes. The selected dot is the only enabled view, so its look comes from the
 * enabled state of the shared background drawable. readAttributes runs in every constructor and
 * builds the first set of dots. setSelectPosition only toggles enabled states on the existing
 * children. updateDots rebuilds all children, so child index i always matches dot i.
 */
package com.valrelio.hh.education.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelio.hh.education.R;

/**
 * 基本图点-横排
 */
public class IndicatorDotView extends LinearLayout {

    private int dotCount;//指示点数量
    private int dotDrawableRes;//指示点背景选择器
    private int selectedPosition;//选中点的索引
    private float dotWidth;//点的宽度
    private float dotHeight;//点的高度
    private float dotMargin;//点之间的间距

    public IndicatorDotView(Context context) {
        super(context);
        readAttributes(null);
    }

    public IndicatorDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public IndicatorDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Only dots after the first get a left margin, so a row of n dots is n*width + (n-1)*margin
     * wide. With the defaults, three dots take 3*20 + 2*10 = 80 px.
     */
    private void addDots() {
        for (int i = 0; i < dotCount; i++) {
            ImageView imageView = new ImageView(getContext());
            if (dotDrawableRes != 0) {
                imageView.setBackgroundResource(dotDrawableRes);
            }
            imageView.setEnabled(i == selectedPosition);
            LayoutParams lParams = new LayoutParams((int) dotWidth, (int) dotHeight);
            if (i > 0) {
                lParams.leftMargin = (int) dotMargin;
            }
            imageView.setLayoutParams(lParams);
            addView(imageView);
        }
    }

    private void readAttributes(AttributeSet attributeSet) {
        // With no attributes the count, sizes and margin keep their field defaults of zero, so no
        // dots are built. Sizes are read in pixels, and the 20 and 10 fallbacks are raw pixel
        // values too.
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.IndicatorDotView);
            dotCount = typedArray.getInt(R.styleable.IndicatorDotView_idv_count, 0);
            dotDrawableRes = typedArray.getResourceId(R.styleable.IndicatorDotView_idv_src, 0);
            selectedPosition = typedArray.getInt(R.styleable.IndicatorDotView_idv_selected, 0);
            dotWidth = typedArray.getDimension(R.styleable.IndicatorDotView_idv_width, 20);
            dotHeight = typedArray.getDimension(R.styleable.IndicatorDotView_idv_dotHeight, 20);
            dotMargin = typedArray.getDimension(R.styleable.IndicatorDotView_idv_dotMargin, 10);
            typedArray.recycle();
        }
        //方向为横向
        setOrientation(LinearLayout.HORIZONTAL);
        //内容居中
        setGravity(Gravity.CENTER);
        addDots();
    }

    /**
     * 设置被选择的position
     */
    public void setSelectPosition(int position) {
        // When dots exist, an index past the last one is ignored: with 5 dots, position 5 changes
        // nothing and position 4 enables only the last dot. Negative positions are stored, and
        // then no dot is enabled.
        if (dotCount > 0 && position > dotCount - 1) {
            return;
        }
        this.selectedPosition = position;
        for (int i = 0; i < dotCount; i++) {
            this.getChildAt(i).setEnabled(i == selectedPosition);
        }
    }

    /**
     * 更新指示点
     */
    public void updateDots(int newCount, int newSelectedPosition) {
        // Negative arguments are clamped to 0, but a selection beyond the new count is kept as
        // given, leaving every dot disabled.
        this.dotCount = newCount < 0 ? 0 : newCount;
        this.selectedPosition = newSelectedPosition < 0 ? 0 : newSelectedPosition;
        // The old dots must be removed first, otherwise the children would no longer line up
        // one-to-one with the dot indices used by setSelectPosition.
        removeAllViews();
        addDots();
    }

}
