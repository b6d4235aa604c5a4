/*
 * Runs an Alipay payment off the caller's thread and reports the outcome through PayCallback. pay
 * builds an Observable that calls the SDK's blocking payV2 with the stored order string. It wraps
 * the result map in PayResult and emits only its resultStatus, and RxSchedulers.transformer sets
 * the threads. PayResultObserver maps that status string to one callback method.
 */
package com.valrelio.hh.education

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.valrelio.hh.education.base.RxSchedulers
import com.renvafen.utils.Logger
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class AlipayHelper(context: Context, private val orderInfo: String) {
    /**
     * The context must be an Activity, because PayTask is built from it here.
     */
    private val payTask = PayTask(context as Activity)

    fun pay(callback: PayCallback) {
        val source = Observable.create<String> { e ->
            val resultMap = payTask.payV2(orderInfo, true)
            val result = PayResult(resultMap)
            Logger.i("resultInfo : " + result.result)
            // A null status is sent as an empty string, which matches no branch in dispatchResult.
            e.onNext(result.resultStatus ?: "")
            e.onComplete()
        }
        source.compose(RxSchedulers.transformer())
                .safeSubscribe(PayResultObserver(callback))
    }

    interface PayCallback {
        fun onSuccess()

        fun onPending()

        fun onCancel()

        fun onError(errorCode: Int)
    }

    private class PayResultObserver(private val callback: PayCallback) : Observer<String> {

        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(t: String) {
            dispatchResult(t)
        }

        override fun onError(e: Throwable) {
            e.printStackTrace()
        }

        override fun onComplete() {
            Logger.i("支付执行完毕")
        }

        /**
         * 9000 calls onSuccess, 8000 onPending and 6001 onCancel, while 6002 calls onError(3) and
         * 4000 calls onError(2); any other status calls no callback.
         */
        private fun dispatchResult(resultStatus: String) {

            if (TextUtils.equals(resultStatus, "9000")) {
                callback.onSuccess()
            } else if (TextUtils.equals(resultStatus, "8000")) {
                callback.onPending()
            } else if (TextUtils.equals(resultStatus, "6001")) {
                callback.onCancel()
            } else if (TextUtils.equals(resultStatus, "6002")) {
                callback.onError(3)
            } else if (TextUtils.equals(resultStatus, "4000")) {
                callback.onError(2)
            }
        }
    }
}
