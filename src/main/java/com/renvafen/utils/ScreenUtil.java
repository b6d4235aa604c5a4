package com.renvafen.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen size in px.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static int getScreenWidth(Context context) {
        // A detached fragment passes a null context; the system metrics give the same screen.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }
}
