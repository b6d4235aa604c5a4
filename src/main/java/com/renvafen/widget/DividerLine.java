package com.renvafen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain block of its background colour or drawable, sized by its layout: a divider, a red
 * dot, or a spacer as high as the status bar.
 */
public class DividerLine extends View {

    public DividerLine(Context context) {
        super(context);
    }

    public DividerLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
