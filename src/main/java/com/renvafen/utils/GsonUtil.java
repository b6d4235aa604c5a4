package com.renvafen.utils;

import com.google.gson.Gson;

/**
 * The one shared Gson (it is thread-safe).
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
