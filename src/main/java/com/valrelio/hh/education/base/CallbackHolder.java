/*
 * Holds at most one Callback and forwards post to it; if none is set or it was cleared, posted
 * data is silently dropped.
 */
package com.valrelio.hh.education.base;

public class CallbackHolder<T> {
    private Callback<T> callback;

    protected void clear(){
        callback = null;
    }

    protected void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public void post(T data) {
        if (null != callback) {
            callback.accept(data);
        }
    }
}
