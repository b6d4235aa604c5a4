/*
 * Shows the splash layout, then routes the user. When preferences exist and this is not the first
 * run, MainActivity opens after 400 ms; otherwise, including when the preferences instance is
 * null, WelcomeActivity opens at once.
 */
package com.valrelio.hh.education.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;

public final class SplashActivity extends Activity {

    private final Handler handler = new Handler();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        UserPrefs prefs = UserPrefs.Companion.getInstance();
        if (prefs != null && !prefs.isFirstRun()) {
            handler.postDelayed(new Runnable() {
                @Override public final void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }, 400);
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed launch, so MainActivity is not started after this activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Back presses are ignored, so the splash cannot be left before it routes.
     */
    @Override public void onBackPressed() {
    }
}
