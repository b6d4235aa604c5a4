/*
 * Process-wide registry that groups RxJava Disposables under integer keys, so all handles sharing
 * a key can be disposed together. RxBus stores handles here under a tag's hashCode and disposes
 * them later by the same hash.
 */
package com.valrelio.hh.education.base;

import android.util.SparseArray;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DisposableRegistry {
    private static volatile DisposableRegistry instance;
    private SparseArray<List<Disposable>> disposablesByKey = new SparseArray<>();

    public static DisposableRegistry getInstance() {
        if (null == instance) {
            // The lock is on RxBus.class rather than this class, so the first creation of either
            // singleton uses the same monitor.
            synchronized (RxBus.class) {
                if (null == instance) {
                    instance = new DisposableRegistry();
                }
            }
        }
        return instance;
    }

    public void disposeAll(int key) {
        List<Disposable> disposables = disposablesByKey.get(key);
        if (disposables != null) {
            for (Disposable disposable : disposables) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            // The key's list is removed after disposal, so a later add under that key starts a
            // fresh list.
            disposablesByKey.remove(key);
        }
    }

    public void add(int key, Disposable disposable) {
        // Handles that are already disposed are never stored.
        if (!disposable.isDisposed()) {
            List<Disposable> disposables = disposablesByKey.get(key);

            if (null == disposables) {
                disposables = new ArrayList<>();
                disposables.add(disposable);
                disposablesByKey.put(key, disposables);
            } else {
                disposables.add(disposable);
            }
        }

    }

}
