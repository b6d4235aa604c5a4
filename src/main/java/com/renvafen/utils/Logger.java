package com.renvafen.utils;

import android.util.Log;

/**
 * Logcat with one threshold: a message is written when its priority ({@link Log#DEBUG} ...
 * {@link Log#ERROR}) is at least {@link #level}. 0 writes everything.
 */
public final class Logger {

    private static final String TAG = "edu";

    public static int level = Log.VERBOSE;

    private Logger() {
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        if (priority >= level) {
            Log.println(priority, TAG, String.valueOf(msg));
        }
    }
}
