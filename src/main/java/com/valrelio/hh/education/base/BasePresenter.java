/*
 * Base for presenters that hold a Context and gather RxJava subscriptions into one
 * CompositeDisposable created on first add. It also records bound CallbackHolders so that release
 * can cut every callback at once. Subclasses call addDisposable and bindCallback while active and
 * call release once. After release the holder list is null, so a later bindCallback throws
 * NullPointerException.
 */
package com.valrelio.hh.education.base;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter {
    protected Context context;

    private CompositeDisposable disposables = null;
    private List<CallbackHolder> holders = new ArrayList<>();
    /**
     * Public holders deliver nothing until bindCallback attaches a Callback, because post with no
     * callback is a no-op.
     */
    public CallbackHolder<Object> objectData = new CallbackHolder<>();
    public CallbackHolder<String> stringData = new CallbackHolder<>();

    public BasePresenter(Context context) {
        this.context = context;
    }

    protected void release() {
        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        disposables = null;
        for (CallbackHolder holder : holders) {
            holder.clear();
        }
        holders.clear();
        holders = null;
    }

    protected <T> void bindCallback(CallbackHolder<T> callbackHolder, Callback<T> callback) {
        holders.add(callbackHolder);
        callbackHolder.setCallback(callback);
    }

    protected void addDisposable(Disposable disposable) {
        if (disposable != null) {
            if (disposables == null) {
                disposables = new CompositeDisposable();
            }
            disposables.add(disposable);
        }
    }

}
