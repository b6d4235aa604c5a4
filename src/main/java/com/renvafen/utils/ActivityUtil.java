package com.renvafen.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so that {@link #isBackground()} can tell whether any
 * screen of the app is showing. {@link #init} is called from the first activity's onCreate.
 */
public final class ActivityUtil {

    private static Application application;
    private static int started;

    private ActivityUtil() {
    }

    public static void init(Activity activity) {
        Application app = activity.getApplication();
        if (app == application) return;
        application = app;
        started = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                started++;
            }

            @Override public void onActivityStopped(Activity a) {
                started--;
            }

            @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override public void onActivityResumed(Activity a) {
            }

            @Override public void onActivityPaused(Activity a) {
            }

            @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override public void onActivityDestroyed(Activity a) {
            }
        });
    }

    /** True when no activity of the app is started (also before {@link #init}). */
    public static boolean isBackground() {
        return started <= 0;
    }
}
