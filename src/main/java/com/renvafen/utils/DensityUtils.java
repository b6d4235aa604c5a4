package com.renvafen.utils;

import android.content.res.Resources;

/**
 * dp to px with the device density.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
