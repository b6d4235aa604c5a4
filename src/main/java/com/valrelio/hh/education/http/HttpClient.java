package com.valrelio.hh.education.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valrelio.hh.education.EduApplication;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.model.HttpResult;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Cache first, then network: request(localUrl, type, observable) emits the result last stored
 * under localUrl (isCache = true), if any, then the network result, subscribed on io and observed
 * on the main thread. A successful network result is stored under localUrl, before the caller's
 * own operators see it. Entries are JSON (of type) kept in memory and in SharedPreferences, per
 * user.
 */
public final class HttpClient {

    private static final Gson GSON = new Gson();
    private static final Map<String, String> MEMORY = new ConcurrentHashMap<>();

    private HttpClient() {
    }

    public static <T> Observable<HttpResult<T>> request(String localUrl, Type type,
                                                        Observable<HttpResult<T>> observable) {
        String key = key(localUrl);
        Observable<HttpResult<T>> cached = Observable.defer(() -> {
            String json = MEMORY.containsKey(key) ? MEMORY.get(key) : prefs().getString(key, null);
            if (json == null) return Observable.empty();
            HttpResult<T> result = GSON.fromJson(json, type);
            result.setCache(true);
            return Observable.just(result);
        });
        Observable<HttpResult<T>> network = observable.doOnNext(result -> {
            if (result.isSuccess()) {
                String json = GSON.toJson(result, type);
                MEMORY.put(key, json);
                prefs().edit().putString(key, json).apply();
            }
        });
        return Observable.concat(cached, network)
                .subscribeOn(Schedulers.io())
                // delayError: a network failure must not overtake the cached result.
                .observeOn(AndroidSchedulers.mainThread(), true);
    }

    /** Lists such as getMakeList carry no user in their key, so the user id is put in front. */
    private static String key(String localUrl) {
        UserPrefs prefs = UserPrefs.Companion.getInstance();
        return (prefs == null ? "" : prefs.getUserId()) + "|" + localUrl;
    }

    private static SharedPreferences prefs() {
        return EduApplication.Companion.getInstance().getSharedPreferences("http_cache", Context.MODE_PRIVATE);
    }
}
