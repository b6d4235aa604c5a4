// Stand-in for Tencent Bugly's Bugly (com.tencent.bugly): no crash reports leave the device; it
// records the init so that Beta can answer upgrade checks.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    /** The application context given to init, or null before it. */
    public static Context applicationContext;
    private static String appId;

    public static void init(Context context, String id, boolean debug) {
        applicationContext = context == null ? null : context.getApplicationContext();
        appId = id;
    }
}
