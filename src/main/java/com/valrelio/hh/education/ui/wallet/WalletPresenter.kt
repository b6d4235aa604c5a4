/*
 * Issues the wallet's network requests and hands each outcome to the view through CallbackHolder
 * objects. The paged red-packet and coupon loads, and the two selection loads, each go through
 * HttpClient.request with a request string and a Gson type taken from the matching TypeToken
 * class. redeemCode instead subscribes to the API observable directly through RxSchedulers. Each
 * success goes to the holder for its kind of request, while every onError, including a null page,
 * posts to the shared stringData, so one error callback in the view covers all requests. Holders
 * are created lazily on first access, so the view and the presenter share one instance.
 */
package com.valrelio.hh.education.ui.wallet

import android.content.Context
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.RedPacketEntity

class WalletPresenter(context: Context) : BasePresenter(context) {
    /**
     * Backing fields stay null until their public getter is first read.
     */
    private var mRedPacketPageData: CallbackHolder<MultiPageEntity<RedPacketEntity>>? = null
    private var mCouponPageData: CallbackHolder<MultiPageEntity<CouponListEntity>>? = null
    private var mSelectedCouponsData: CallbackHolder<List<CouponListEntity>>? = null
    private var mSelectedRedPacketsData: CallbackHolder<List<RedPacketEntity>>? = null

    fun loadRedPacketList(pageNo: Int) {
        // For example, pageNo 3 gives "getReaPacketList?pageNO=3". The same string is passed to
        // both HttpClient.request and the subscriber.
        val targetUrl = String.format("getReaPacketList?pageNO=%1\$s", pageNo)
        val type = RedPacketPageTypeToken().type
        // getApiService() is nullable, so the observable may be null when it is handed to
        // HttpClient.request.
        val httpObservable = ApiManager.instance.getApiService()?.listRedPacketsByUser(pageNo)
        HttpClient.request(targetUrl, type, httpObservable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<RedPacketEntity>>(pageNo == 1, targetUrl) {
                    override fun onSuccess(data: MultiPageEntity<RedPacketEntity>?, isCache: Boolean) {
                        // Null data is routed to onError so the view still receives a message
                        // rather than nothing.
                        if (data == null) {
                            onError("data is empty")
                            return
                        }

                        // The flag is copied onto the page so that the fragment can tell a cached
                        // result from a network one.
                        data.isCache = isCache
                        // The getter creates the holder if it is missing, so this post still
                        // reaches a holder even if no view has read it yet.
                        redPacketPageData?.post(data)
                    }

                    override fun onError(message: String) {
                        stringData.post(message)
                    }
                })
    }

    fun loadCouponList(isUse: Int, pageNo: Int) {
        // For example, isUse 1 and pageNo 2 give "getCouponList?isUse=1&pageNO=2".
        val targetUrl = String.format("getCouponList?isUse=%1\$s&pageNO=%2\$s", isUse, pageNo)
        val type = CouponListTypeToken().type
        val httpObservable = ApiManager.instance.getApiService()?.listOffersByUser(isUse, pageNo)
        HttpClient.request(targetUrl, type, httpObservable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<CouponListEntity>>(pageNo == 1, targetUrl) {
                    // A null page goes to onError, just as in loadRedPacketList.
                    override fun onSuccess(data: MultiPageEntity<CouponListEntity>?, isCache: Boolean) {
                        if (data == null) {
                            onError("data is empty")
                            return
                        }

                        data.isCache = isCache
                        couponPageData?.post(data)
                    }

                    override fun onError(message: String) {
                        stringData.post(message)
                    }
                })
    }

    fun loadSelectCoupon(courseId: Int, courseSpecId: Int, couponId: Int) {
        // couponId is not part of this string, so calls for the same course and spec produce the
        // same string whatever couponId is.
        val targetUrl = String.format("getSelectCoupon?courseId=%1\$s&specId=%2\$s", courseId, courseSpecId)
        val type = CouponListListTypeToken().type
        val httpObservable = ApiManager.instance.getApiService()?.getOffersByPay(courseId, courseSpecId)
        HttpClient.request(targetUrl, type, httpObservable)
                .doOnNext(SelectedCouponMarker(couponId))
                .subscribeWith(object : HttpSubscriber<List<CouponListEntity>>(true, targetUrl) {
                    override fun onSuccess(data: List<CouponListEntity>?, isCache: Boolean) {
                        // Unlike the paged loads, a null list is posted as-is instead of being
                        // routed to onError.
                        selectedCouponsData?.post(data)
                    }

                    override fun onError(message: String) {
                        stringData.post(message)
                    }
                })
    }

    /**
     * redPacketId is never sent; it is only used locally to mark the matching entry as selected.
     */
    fun loadSelectRedPacket(courseId: Int, courseSpecId: Int, couponId: Int, redPacketId: Int) {
        // couponId is sent to the server as itemId.
        val targetUrl = String.format("getSelectRedPacket?courseId=%1\$s&specId=%2\$s&couponId=%3\$s", courseId,
                courseSpecId, couponId)
        val type = RedPacketListTypeToken().type
        val httpObservable = ApiManager.instance.getApiService()?.getOffsetsByPay(courseId, courseSpecId, couponId)
        // doOnNext runs before the subscriber sees the result, so the posted list already carries
        // isSelected for redPacketId.
        HttpClient.request(targetUrl, type, httpObservable)
                .doOnNext(SelectedRedPacketMarker(redPacketId))
                .subscribeWith(object : HttpSubscriber<List<RedPacketEntity>>(true, targetUrl) {
                    override fun onSuccess(data: List<RedPacketEntity>?, isCache: Boolean) {
                        selectedRedPacketsData?.post(data)
                    }

                    override fun onError(message: String) {
                        stringData.post(message)
                    }
                })
    }

    fun redeemCode(exchangeCode: String) {
        // This call has no request string or type token. The API's HttpResult<Any> goes through
        // the RxSchedulers transformer, the subscription is registered with addDisposable, and
        // success posts the data to objectData.
        addDisposable(ApiManager.instance.getApiService()?.exchangeOffer(exchangeCode)
                ?.compose(RxSchedulers.transformer<HttpResult<Any>>())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(data: Any?, isCache: Boolean) {
                        objectData.post(data)
                    }

                    override fun onError(message: String) {
                        stringData.post(message)
                    }
                }))
    }

    /**
     * On first read the getter creates the holder; later reads return that same holder, which
     * links the fragment's bindCallback to the posts made in this class.
     */
    val redPacketPageData: CallbackHolder<MultiPageEntity<RedPacketEntity>>?
        get() {
            if (mRedPacketPageData == null) mRedPacketPageData = CallbackHolder()
            return mRedPacketPageData
        }

    val couponPageData: CallbackHolder<MultiPageEntity<CouponListEntity>>?
        get() {
            if (mCouponPageData == null) mCouponPageData = CallbackHolder()
            return mCouponPageData
        }

    val selectedCouponsData: CallbackHolder<List<CouponListEntity>>?
        get() {
            if (mSelectedCouponsData == null) mSelectedCouponsData = CallbackHolder()
            return mSelectedCouponsData
        }

    val selectedRedPacketsData: CallbackHolder<List<RedPacketEntity>>?
        get() {
            if (mSelectedRedPacketsData == null) mSelectedRedPacketsData = CallbackHolder()
            return mSelectedRedPacketsData
        }
}
