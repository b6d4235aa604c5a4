package com.renvafen.utils;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Measures a view that is not attached yet (e.g. popup content) at its wanted size. */
    public static void measure(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
    }
}
