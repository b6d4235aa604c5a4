package com.valrelio.hh.education.base

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Thread switching for requests, used with compose().
 */
object RxSchedulers {

    /**
     * Subscribes on the io scheduler, so blocking work (network, payV2) stays off the main
     * thread, and delivers on the Android main thread, where views may be touched.
     */
    @JvmStatic
    fun <T> transformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
