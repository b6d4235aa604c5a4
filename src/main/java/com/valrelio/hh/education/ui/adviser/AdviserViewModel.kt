/*
 * Runs the adviser screen's requests (detail, order payment, paged list and banner) and produces a
 * fixed menu, handing each result to the screen through one CallbackHolder per kind of data. Each
 * request builds an Observable from the API service, which is either composed with
 * RxSchedulers.transformer() here or passed through HttpClient.request. It then subscribes an
 * HttpSubscriber whose onSuccess posts to the matching holder and whose onError posts the message
 * to stringData; banner failures are only logged. Every network subscription is registered with
 * addDisposable, while the menu uses safeSubscribe without one. The holders are created lazily on
 * first access.
 */
package com.valrelio.hh.education.ui.adviser

import android.content.Context
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.model.AdviserDetailEntity
import com.valrelio.hh.education.model.AdviserListEntity
import com.valrelio.hh.education.model.AdviserMenuEntity
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.OrderPayEntity
import com.valrelio.hh.education.model.OrderPayModel
import com.valrelio.hh.education.model.WXPayEntity
import com.google.gson.reflect.TypeToken
import com.renvafen.utils.GsonUtil
import com.renvafen.utils.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

class AdviserViewModel(context: Context) : BasePresenter(context) {

    /**
     * The backing fields stay null until their getters are first read.
     */
    private var bannerHolder: CallbackHolder<ArrayList<HomeBannerEntity>>? = null
    private var menuHolder: CallbackHolder<ArrayList<AdviserMenuEntity>>? = null
    private var adviserListHolder: CallbackHolder<MultiPageEntity<AdviserListEntity>>? = null
    private var detailHolder: CallbackHolder<AdviserDetailEntity>? = null
    private var orderPayHolder: CallbackHolder<OrderPayModel>? = null

    /**
     * Each getter like this creates its holder on first access and returns that same instance
     * afterwards. This lets the fragment that binds in observeData and the callback that posts
     * later share one object.
     */
    val bannerLiveData: CallbackHolder<ArrayList<HomeBannerEntity>>
        get() {
            if (bannerHolder == null) {
                bannerHolder = CallbackHolder()
            }
            return bannerHolder!!
        }

    val menuLiveData: CallbackHolder<ArrayList<AdviserMenuEntity>>
        get() {
            if (menuHolder == null) {
                menuHolder = CallbackHolder()
            }
            return menuHolder!!
        }

    val adviserListLiveData: CallbackHolder<MultiPageEntity<AdviserListEntity>>
        get() {
            if (adviserListHolder == null) {
                adviserListHolder = CallbackHolder()
            }
            return adviserListHolder!!
        }

    val detailLiveData: CallbackHolder<AdviserDetailEntity>
        get() {
            if (detailHolder == null) {
                detailHolder = CallbackHolder()
            }
            return detailHolder!!
        }

    val orderPayLiveData: CallbackHolder<OrderPayModel>
        get() {
            if (orderPayHolder == null) {
                orderPayHolder = CallbackHolder()
            }
            return orderPayHolder!!
        }

    /**
     * 顾问详情
     * @param advisorId 顾问编号
     */
    fun loadAdviserDetail(advisorId: Int) {
        val service = ApiManager.instance.getApiService()
        // The id is sent as a string; if the service is null, the whole chain below stays null.
        val observable = service?.getAdviserInfo(advisorId.toString())
        val onMainThread = observable?.compose(RxSchedulers.transformer())
        val disposable = service?.run {
            onMainThread?.subscribeWith(object : HttpSubscriber<AdviserDetailEntity>() {
                override fun onSuccess(body: AdviserDetailEntity?, isCache: Boolean) {
                    if (body == null) {
                        // A null body is routed to onError, so the screen gets the message "data
                        // is empty" on stringData instead of a detail.
                        onError("data is empty")
                    } else {
                        detailLiveData.post(body)
                    }
                }

                override fun onError(message: String) {
                    stringData.post(message)
                }
            })
        }
        // If ApiManager.instance.getApiService() is null, no request is made and the disposable passed here is null.
        addDisposable(disposable)
    }

    /**
     * 订单支付
     */
    fun requestOrderPay(adviserId: Int, payType: Int) {
        val service = ApiManager.instance.getApiService()
        val observable = service?.payAdviser(adviserId.toString(), payType)
        // Converts the raw result into an OrderPayEntity before the thread switch, so the
        // subscriber receives a typed body.
        val mapped = observable?.map(OrderPayMapper)
        val onMainThread = mapped?.compose(RxSchedulers.transformer())
        val disposable = service?.run {
            onMainThread?.subscribeWith(object : HttpSubscriber<OrderPayEntity?>() {
                override fun onSuccess(body: OrderPayEntity?, isCache: Boolean) {
                    // Logs the mapped body as JSON before the null check, so a null body is logged
                    // too.
                    Logger.d("订单支付信息>>>" + GsonUtil.getGson().toJson(body))
                    if (body == null) {
                        onError("data is empty")
                    } else {
                        // payType is stored alongside the body, letting the receiver tell which
                        // payment method the data is for.
                        orderPayLiveData.post(OrderPayModel(body, payType))
                    }
                }

                override fun onError(message: String) {
                    stringData.post(message)
                }
            })
        }
        addDisposable(disposable)
    }

    /**
     * 将支付结果转换为订单支付信息：字符串数据或微信支付参数
     */
    private object OrderPayMapper : Function<HttpResult<Any>, HttpResult<OrderPayEntity?>> {
        /**
         * A String payload becomes the first field of OrderPayEntity, and a Map payload becomes
         * WXPayEntity parameters in the second field. Any other payload, null included, gives a
         * null entity, which onSuccess then reports as "data is empty".
         */
        override fun apply(httpResult: HttpResult<Any>): HttpResult<OrderPayEntity?> {
            val data = httpResult.data
            var entity: OrderPayEntity? = null
            if (data is String) {
                entity = OrderPayEntity(data, null)
            } else if (data is Map<*, *>) {
                // Each key must be present and hold a String; otherwise the cast throws inside map
                // and RxJava delivers it to the subscriber as an error.
                val packageValue = data["package"] as String
                val appId = data["appid"] as String
                val sign = data["sign"] as String
                val partnerId = data["partnerid"] as String
                val prepayId = data["prepayid"] as String
                val nonceStr = data["noncestr"] as String
                // The cast to Double assumes numbers in an untyped payload are parsed as Double,
                // as Gson does for values bound to Any; formatNumber then turns the value into the
                // timestamp string.
                val timestamp = DateTimeUtil.formatNumber(data["timestamp"] as Double)
                val payEntity = WXPayEntity(packageValue, appId, sign, partnerId, prepayId, nonceStr, timestamp)
                entity = OrderPayEntity(null, payEntity)
            }
            val msg = httpResult.msg
            val code = httpResult.code
            // msg and code are carried over unchanged, and the last argument is always false.
            return HttpResult(msg, code, entity, false)
        }
    }

    /**
     * 顾问列表
     * @param adviserType 顾问类型
     */
    fun loadAdviserList(adviserType: Int, page: Int, longitude: Double, latitude: Double) {
        // For example, adviserType 2 and page 3 give "getAdviserList?adviserType=2&pageNO=3". This
        // string is given both to HttpClient.request and to the subscriber.
        val requestParam = String.format("getAdviserList?adviserType=%1\$s&pageNO=%2\$s", adviserType, page)
        // The TypeToken keeps the full generic type of the response for HttpClient.request, which
        // the erased Kotlin type argument alone would not convey.
        val type = object : TypeToken<HttpResult<MultiPageEntity<AdviserListEntity>>>() {}.type
        val service = ApiManager.instance.getApiService()
        val observable = service?.listAdvisers(adviserType, page, longitude, latitude)
        val responses = HttpClient.request<MultiPageEntity<AdviserListEntity>>(
                requestParam, type, observable)
        // The first constructor argument is true only for page 1, so that behaviour of
        // HttpSubscriber applies to the first page and not to later pages.
        addDisposable(responses.subscribeWith(object : HttpSubscriber<MultiPageEntity<AdviserListEntity>>(page == 1, requestParam) {
            override fun onSuccess(body: MultiPageEntity<AdviserListEntity>?, isCache: Boolean) {
                if (body == null) {
                    onError("data is empty")
                } else {
                    // Stamping isCache on the body lets the fragment keep its refresh indicator
                    // running until the non-cached result arrives.
                    body.isCache = isCache
                    adviserListLiveData.post(body)
                }
            }

            override fun onError(message: String) {
                stringData.post(message)
            }
        }))
    }

    /**
     * 请求顾问页 banner
     */
    fun loadBanner() {
        val requestParam = "getAdviserBanner"
        val type = object : TypeToken<HttpResult<ArrayList<HomeBannerEntity>>>() {}.type
        val service = ApiManager.instance.getApiService()
        val observable = service?.getAdviserBanners()
        val responses = HttpClient.request<ArrayList<HomeBannerEntity>>(
                requestParam, type, observable)
        addDisposable(responses.subscribeWith(object : HttpSubscriber<ArrayList<HomeBannerEntity>>(
                true, requestParam) {
            override fun onSuccess(body: ArrayList<HomeBannerEntity>?, isCache: Boolean) {
                // Unlike the other requests, a null body is posted as is.
                bannerLiveData.post(body)
            }

            override fun onError(message: String) {
                // Failures are only logged, so a missing banner shows no message on the screen.
                Logger.e("获取顾问页广告轮播失败>>>$message")
            }
        }))
    }

    /**
     * 请求顾问页 menu
     */
    fun loadMenu() {
        // The menu is built locally, with no network call. The result is delivered through the
        // same thread transformer and posted to menuLiveData.
        Observable.create(MenuListSource).compose(RxSchedulers.transformer())
                .safeSubscribe(object : Observer<Any> {
                    override fun onComplete() {}

                    override fun onNext(t: Any) {
                        // The cast holds because MenuListSource only emits
                        // ArrayList<AdviserMenuEntity>.
                        postMenu(t as ArrayList<AdviserMenuEntity>)
                    }

                    private fun postMenu(data: ArrayList<AdviserMenuEntity>) {
                        menuLiveData.post(data)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onSubscribe(d: Disposable) {}
                })
    }

    private object MenuListSource : ObservableOnSubscribe<ArrayList<AdviserMenuEntity>> {

        /**
         * Emits one list of five fixed entries, each pairing a drawable with a label, and then
         * completes.
         */
        override fun subscribe(it: ObservableEmitter<ArrayList<AdviserMenuEntity>>) {
            val list = ArrayList<AdviserMenuEntity>()
            list.add(AdviserMenuEntity(R.drawable.ic_menu_study_plan, "升学规划"))
            list.add(AdviserMenuEntity(R.drawable.ic_menu_thought_emotion, "思维情绪"))
            list.add(AdviserMenuEntity(R.drawable.ic_menu_nutrition_health, "营养健康"))
            list.add(AdviserMenuEntity(R.drawable.ic_menu_legal_norm, "法律规范"))
            list.add(AdviserMenuEntity(R.drawable.ic_menu_multiple_quality, "综合素质"))
            it.onNext(list)
            it.onComplete()
        }
    }

}
