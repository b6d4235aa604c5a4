// Stand-in for EaseUI's EaseSmileUtils. The input menu's smileys are Unicode emoji, which a TextView
// draws itself, so the text needs no image spans.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
