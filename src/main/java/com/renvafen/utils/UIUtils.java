package com.renvafen.utils;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;

/**
 * View inflation.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /** Inflates the layout without a parent; the caller attaches it (list header, popup, ...). */
    public static View inflate(Context context, @LayoutRes int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
