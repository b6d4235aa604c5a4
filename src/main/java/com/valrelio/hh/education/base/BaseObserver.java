/*
 * Adapts an RxJava Observer so subclasses only implement consume: the subscription handle is kept
 * for dispose and isDisposed, and an exception thrown by consume is passed to onError, which by
 * default prints the stack trace.
 */
package com.valrelio.hh.education.base;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<T>, Disposable {

    protected Disposable disposable;

    @Override
    public void onSubscribe(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void onNext(T t) {
        try {
            consume(t);
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
    }

    public abstract void consume(T t);

    @Override
    public final void dispose() {
        // Throws NullPointerException if called before onSubscribe has stored the handle.
        disposable.dispose();
    }

    @Override
    public final boolean isDisposed() {
        return disposable.isDisposed();
    }
}
