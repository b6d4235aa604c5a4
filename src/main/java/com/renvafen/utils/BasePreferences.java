/*
 * Wraps one private SharedPreferences file for subclasses. Each put or remove commits its own edit
 * with apply(), and the getters return null or false unless they are given another default.
 */
package com.renvafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file; subclasses give the keys their meaning.
 */
public abstract class BasePreferences {

    private final SharedPreferences prefs;

    protected BasePreferences(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected void put(String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    protected void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    protected String getString(String key) {
        return prefs.getString(key, null);
    }

    protected String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    protected boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    protected void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
