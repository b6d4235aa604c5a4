/*
 * Event bus over one PublishSubject: post pushes any object to current subscribers, and
 * toObservable filters the stream to a class and its subclasses. Subscribers see only events
 * posted after they subscribe. Subscriptions are kept in DisposableRegistry under the tag's
 * hashCode, so removeSubscriptions with any object of equal hash disposes them all.
 */
package com.valrelio.hh.education.base;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rxjava实现的EventBus
 */

public class RxBus {
    private static volatile RxBus instance;
    private final Subject<Object> subject = PublishSubject.create();
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (null == instance) {
            synchronized (RxBus.class) {
                if (null == instance) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * 获得被观察者
     */
    public <T> Observable<T> toObservable(Class<T> type) {
        return subject.ofType(type);
    }

    /**
     * 发送消息
     */
    public void post(Object object) {
        subject.onNext(object);
    }

    /**
     * 添加订阅
     */
    public void addSubscription(Object tag, Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            DisposableRegistry.getInstance().add(tag.hashCode(), disposable);
        }
    }

    /**
     * Only the static reference is dropped: the next getInstance builds a new bus with a new
     * subject, and subscribers of the old subject stay attached to it.
     */
    public void reset() {
        instance = null;
    }

    /**
     * 解除订阅
     */
    public void removeSubscriptions(Object obj) {
        DisposableRegistry.getInstance().disposeAll(obj.hashCode());
    }

}
