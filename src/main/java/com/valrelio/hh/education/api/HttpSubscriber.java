package com.valrelio.hh.education.api;

import com.valrelio.hh.education.model.HttpResult;

import java.io.IOException;

import io.reactivex.observers.DisposableObserver;

/**
 * Unwraps an HttpResult: onSuccess(data, isCache) when its code is the success code "0",
 * onError(msg) otherwise, and onError(msg) for a thrown error (network, parsing, or anything thrown
 * inside Observable.create).
 */
public abstract class HttpSubscriber<T> extends DisposableObserver<HttpResult<T>> {

    private final boolean useCache;

    public HttpSubscriber() {
        this(true, null);
    }

    /**
     * @param useCache false drops results read from the cache (callers pass it for page 1 only)
     * @param localUrl the cache key the results were requested under in HttpClient.request
     */
    public HttpSubscriber(boolean useCache, String localUrl) {
        this.useCache = useCache;
    }

    public abstract void onSuccess(T data, boolean isCache);

    public abstract void onError(String msg);

    @Override
    public void onNext(HttpResult<T> result) {
        if (result.isCache() && !useCache) return;
        if (result.isSuccess()) {
            onSuccess(result.getData(), result.isCache());
        } else {
            onError(result.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        onError(e instanceof IOException ? "网络连接失败，请稍后重试"
                : e.getMessage() != null ? e.getMessage() : e.toString());
    }

    @Override
    public void onComplete() {
    }
}
