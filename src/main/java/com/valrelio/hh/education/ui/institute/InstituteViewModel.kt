/*
 * Turns UI requests for institutes, courses, articles, videos, group-buy records, search, coupons,
 * payments and city data into asynchronous loads whose results are posted to the public
 * CallbackHolder fields, while error messages go to stringData from BasePresenter. Paged and
 * detail loads go through HttpClient.request with a string cache key and a Gson TypeToken from
 * this package, and the same key is handed to the HttpSubscriber. Order, search and coupon calls
 * take the API Observable directly, reshape the HttpResult in map and apply
 * RxSchedulers.transformer, and most of them register the subscription with addDisposable. Several
 * holders are fed by more than one method, so a receiver cannot tell from the holder alone which
 * load produced a value. OrderPayEntity carries either a string or a WXPayEntity, matching the
 * inputs of payWithAlipay and payWithWechat.
 */
package com.valrelio.hh.education.ui.institute

import android.content.Context
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.valrelio.hh.education.AlipayHelper
import com.valrelio.hh.education.AssetUtils
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.WXPayManager
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.CityDataEntity
import com.valrelio.hh.education.model.CourseClassifyEntity
import com.valrelio.hh.education.model.CourseDetailEntity
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.CourseReplyEntity
import com.valrelio.hh.education.model.CourseVideoEntity
import com.valrelio.hh.education.model.GroupRecordEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.InstituteDetailEntity
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.OrderPayEntity
import com.valrelio.hh.education.model.OrderPayModel
import com.valrelio.hh.education.model.SearchListEntity
import com.valrelio.hh.education.model.WXPayEntity
import com.renvafen.utils.GsonUtil
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.tencent.mm.sdk.modelpay.PayReq
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * 机构模块 ViewModel
 *
 * 负责机构、课程、文章、视频、拼团、订单支付、搜索与城市数据的加载，
 * 结果通过各回调持有者分发。
 */
class InstituteViewModel(context: Context) : BasePresenter(context) {
    /** 城市数据回调持有者 */
    val cityDataHolder = CallbackHolder<CityDataEntity>()
    /** 机构列表回调持有者 — 分页加载 */
    val instituteListHolder = CallbackHolder<MultiPageEntity<InstituteListEntity>>()
    /** 课程分类回调持有者 */
    val courseClassifyHolder = CallbackHolder<List<CourseClassifyEntity>>()
    /** 机构详情回调持有者 */
    val instituteDetailHolder = CallbackHolder<InstituteDetailEntity>()
    /** 课程列表回调持有者 — 分页加载 */
    val courseListHolder = CallbackHolder<MultiPageEntity<CourseListEntity>>()
    /** 课程详情回调持有者 */
    val courseDetailHolder = CallbackHolder<CourseDetailEntity>()
    /** 机构关注切换回调持有者 */
    val instituteFollowHolder = CallbackHolder<Boolean>()
    /** 收藏状态切换回调持有者 */
    val courseCollectHolder = CallbackHolder<Boolean>()
    /** 文章列表回调持有者 */
    val articleListHolder = CallbackHolder<MultiPageEntity<ArticleListEntity>>()
    /** 课程视频列表回调持有者 */
    val courseVideoListHolder = CallbackHolder<MultiPageEntity<CourseVideoEntity>>()
    /** 课程视频详情回调持有者 */
    val courseVideoHolder = CallbackHolder<CourseVideoEntity>()
    /** 拼团记录列表回调持有者 */
    val groupRecordListHolder = CallbackHolder<MultiPageEntity<GroupRecordEntity>>()
    /** 订单支付信息回调持有者 */
    val orderPayInfoHolder = CallbackHolder<OrderPayModel>()
    /** 课程评价列表回调持有者 */
    val courseReplyListHolder = CallbackHolder<MultiPageEntity<CourseReplyEntity>>()
    /** 课程精选列表回调持有者 */
    val courseQualityListHolder = CallbackHolder<MultiPageEntity<CourseListEntity>>()
    /** 输入提示列表回调持有者 */
    val tipListHolder = CallbackHolder<List<Tip>>()
    /** 搜索结果列表回调持有者 */
    val searchListHolder = CallbackHolder<List<SearchListEntity>>()
    /** 支付消息回调持有者 */
    val payMessageHolder = CallbackHolder<Any>()
    /** 优惠券数量回调持有者 */
    val couponCountHolder = CallbackHolder<Int>()

    /**
     * 加载机构列表（分页）
     * @param longitude 经度
     * @param latitude 纬度
     * @param pageNo 页码
     */
    fun loadInstituteList(longitude: Double, latitude: Double, pageNo: Int) {
        // The key holds only the page number, e.g. pageNo 2 gives "getInstituteList?pageNO=2";
        // longitude and latitude are not part of it, so loads at different coordinates share one
        // key per page.
        val cacheKey = String.format("getInstituteList?pageNO=%1\$s", pageNo)
        // The request gets the key, the Type of the wrapped page and the API call; the subscriber
        // is built with the same key and a flag that is true only when pageNo is 1.
        HttpClient
            .request(cacheKey, InstituteListPageToken().type, ApiManager.instance.getApiService()?.listAgency(longitude, latitude, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<InstituteListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<InstituteListEntity>?, fromCache: Boolean) {
                    // A null page is routed through onError, so receivers get the "data is empty"
                    // message on stringData instead of a null list.
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    // Setting isCache from fromCache before posting lets receivers of
                    // instituteListHolder tell a stored page from a fresh one.
                    t.isCache = fromCache
                    instituteListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    // Every failure of this load, including the empty-data case above, ends up on
                    // stringData, the one error channel shared by all loads in this class.
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载机构详情
     * @param instituteId 机构 ID
     */
    fun loadInstituteDetail(instituteId: Int) {
        // The key holds only the institute id, e.g. 12 gives "getInstituteDetail?instituteId=12";
        // unlike the paged loads, the subscriber flag here is always true.
        val cacheKey = String.format("getInstituteDetail?instituteId=%1\$s", instituteId)
        HttpClient
            .request(cacheKey, InstituteDetailToken().type, ApiManager.instance.getApiService()?.getAgencyById(instituteId))
            .subscribeWith(object : HttpSubscriber<InstituteDetailEntity>(true, cacheKey) {
                override fun onSuccess(t: InstituteDetailEntity?, fromCache: Boolean) {
                    // There is no null check here, so a null detail is posted as is and
                    // instituteDetailHolder receivers must accept null.
                    instituteDetailHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载机构文章列表（分页）
     * @param instituteId 机构 ID
     * @param pageNo 页码
     */
    fun loadArticleList(instituteId: Int, pageNo: Int) {
        // The key carries both institute and page, e.g. institute 5, page 1 gives
        // "getArticleList?instituteId=5&pageNO=1".
        val cacheKey = String.format("getArticleList?instituteId=%1\$s&pageNO=%2\$s", instituteId, pageNo)
        HttpClient
            .request(cacheKey, ArticleListPageToken().type, ApiManager.instance.getApiService()?.listNews(instituteId, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<ArticleListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<ArticleListEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // loadFollowArticles posts into this same holder, so a value here may come
                    // from either load.
                    articleListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载课程列表（按分类，分页）
     * @param classifyId 分类 ID
     * @param smallClassifyId 子分类 ID
     * @param pageNo 页码
     */
    fun loadCourseList(classifyId: Int, smallClassifyId: Int, pageNo: Int) {
        // All three parameters are in the key, e.g. 3, 0 and 2 give
        // "getCourseList?classifyId=3&smallClassifyId=0&pageNO=2".
        val cacheKey = String.format("getCourseList?classifyId=%1\$s&smallClassifyId=%2\$s&pageNO=%3\$s", classifyId, smallClassifyId, pageNo)
        HttpClient
            .request(cacheKey, CourseListPageToken().type, ApiManager.instance.getApiService()?.getSubjectsByCourse(classifyId, smallClassifyId, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseListEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // courseListHolder is also fed by loadInstituteCourses.
                    courseListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载机构课程列表（分页）
     * @param instituteId 机构 ID
     * @param isMaster 主推标记
     * @param pageSize 每页数量
     * @param pageNo 页码
     */
    fun loadInstituteCourses(instituteId: Int, isMaster: Int, pageSize: Int, pageNo: Int) {
        // pageSize is sent to the API but left out of the key, so two page sizes for the same
        // institute, isMaster and page share one key.
        val cacheKey = String.format("getInstituteCourse?instituteId=%1\$s&isMaster=%2\$s&pageNO=%3\$s", instituteId, isMaster, pageNo)
        HttpClient
            .request(cacheKey, InstituteCoursePageToken().type, ApiManager.instance.getApiService()?.listSubjectsByAgency(instituteId, isMaster, pageSize, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseListEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // Posts into courseListHolder, the same holder loadCourseList uses.
                    courseListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 创建课程支付订单
     *
     * 返回的数据为字符串或微信支付参数，统一转换为 OrderPayEntity。
     */
    fun createOrderPay(courseId: Int, payType: Int, rpId: Int, couponId: Int, specId: Int) {
        // createOrderPay, createReserveOrder and createGroupBuyOrder convert their responses the
        // same way; a change to the key names or value types here has to be made in all three.
        val disposable = ApiManager.instance.getApiService()
            ?.pay(courseId, payType, rpId, couponId, specId)
            ?.map({ httpResult ->
                val any = httpResult.data
                // The runtime type of the untyped data decides the route: a String becomes the
                // string part of OrderPayEntity, a Map becomes a WXPayEntity, and anything else,
                // including null, becomes null.
                val entity: OrderPayEntity?
                entity = if (any is String) {
                    // 字符串形式的支付信息
                    OrderPayEntity(any, null)
                } else if (any is Map<*, *>) {
                    // 微信支付：返回支付参数
                    val map = any as Map<String, Any>
                    // Each key must be present with a String value; a missing key or another type
                    // makes the cast throw inside map, which ends the stream with an error and
                    // onSuccess is never called.
                    val pkgStr = map["package"] as String
                    val appId = map["appid"] as String
                    val sign = map["sign"] as String
                    val partnerId = map["partnerid"] as String
                    val prepayId = map["prepayid"] as String
                    val nonceStr = map["noncestr"] as String
                    // timestamp is cast to Double rather than String, so the response must hold it
                    // as a number; DateTimeUtil.formatNumber turns it into the value WXPayEntity
                    // takes.
                    val timestamp = DateTimeUtil.formatNumber(map["timestamp"] as Double)
                    val wxPay = WXPayEntity(pkgStr, appId, sign, partnerId, prepayId, nonceStr, timestamp)
                    OrderPayEntity(null, wxPay)
                } else {
                    null
                }
                // The rebuilt result keeps msg and code from the response but always sets isCache
                // to false.
                HttpResult(httpResult.msg, httpResult.code, entity, false)
            })
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<OrderPayEntity?>() {
                override fun onSuccess(t: OrderPayEntity?, fromCache: Boolean) {
                    Logger.i("订单支付信息>>>" + GsonUtil.getGson().toJson(t))
                    // A null entity, which comes from data that was neither a String nor a Map, is
                    // reported as "data is empty" after being logged.
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    // OrderPayModel pairs the entity with the payType this order was created with.
                    orderPayInfoHolder?.post(OrderPayModel(t, payType))
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        // When getApiService() returns null the whole safe-call chain is null, and that null is
        // what goes to addDisposable.
        addDisposable(disposable)
    }

    /**
     * 加载课程详情
     * @param courseId 课程 ID
     */
    fun loadCourseDetail(courseId: Int, longitude: Double?, latitude: Double?) {
        // The optional coordinates go straight to getSubjectInfo; this load does not go through
        // HttpClient.request and uses no cache key.
        val disposable = ApiManager.instance.getApiService()
            ?.getSubjectInfo(courseId, longitude, latitude)
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<CourseDetailEntity?>() {
                override fun onSuccess(t: CourseDetailEntity?, fromCache: Boolean) {
                    // A null detail becomes the "data is empty" error instead of a post.
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    courseDetailHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        addDisposable(disposable)
    }

    /**
     * 提交课程评价，成功后通过 `objectData` 回调。
     *
     * @param id 课程 ID
     * @param content 评论内容
     * @param score 评分
     */
    fun submitCourseReply(id: Int, content: String, score: Int) {
        // Submission goes straight to addEvaluation with no cache key.
        val disposable = ApiManager.instance.getApiService()?.addEvaluation(id, content, score)
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<Any?>() {
                override fun onSuccess(t: Any?, fromCache: Boolean) {
                    // The response body is ignored; success is signalled by posting false to
                    // objectData from BasePresenter.
                    objectData?.post(false)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        addDisposable(disposable)
    }

    /**
     * 切换机构关注状态（关注/取消关注）
     * @param instituteId 机构 ID
     * @param isFollow 是否关注（true=关注，false=取消关注）
     *
     * 关注和取消关注使用不同的接口
     */
    fun toggleInstituteFollow(instituteId: Int, isFollow: Boolean) {
        // Follow and unfollow use different endpoints, likeAgency and cancelAgency; each branch
        // builds its own chain, so exactly one request is subscribed per call.
        val disposable: Disposable? =
            if (isFollow) {
                // 关注机构
                ApiManager.instance.getApiService()?.likeAgency(instituteId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any?>() {
                        override fun onSuccess(t: Any?, fromCache: Boolean) {
                            // The holder receives the new state, true after a successful follow.
                            instituteFollowHolder?.post(true)
                        }

                        override fun onError(message: String?) {
                            stringData.post(message)
                        }
                    })
            } else {
                // 取消关注
                ApiManager.instance.getApiService()?.cancelAgency(instituteId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any?>() {
                        override fun onSuccess(t: Any?, fromCache: Boolean) {
                            // false after a successful unfollow; when either call fails, nothing
                            // reaches instituteFollowHolder, only stringData.
                            instituteFollowHolder?.post(false)
                        }

                        override fun onError(message: String?) {
                            stringData.post(message)
                        }
                    })
            }
        // The disposable of whichever branch ran, or null, goes to addDisposable.
        addDisposable(disposable)
    }

    /**
     * 微信支付
     * @param wxPayEntity 微信支付参数实体
     */
    fun payWithWechat(wxPayEntity: WXPayEntity?) {
        // The whole WeChat payment is wrapped in Observable.create, so its outcome passes through
        // the same scheduler transform and HttpSubscriber as the network calls.
        Observable
            .create({ e: ObservableEmitter<HttpResult<Any?>> ->
                val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
                iwxapi.registerApp("YOUR_WECHAT_APP_ID")
                // When WeChat is not installed, a result with code "-1" and message 微信未安装 is
                // emitted and no pay request is sent.
                if (!iwxapi.isWXAppInstalled) {
                    val httpResult = HttpResult<Any?>("微信未安装", "-1", null, false)
                    e.onNext(httpResult)
                    return@create
                }
                val payReq = PayReq()
                // init hands wxPayEntity, a fresh PayReq and the registered api to the
                // WXPayManager singleton; sendPayRequest is then called on that same instance.
                WXPayManager.getInstance()?.init(wxPayEntity, payReq, iwxapi)
                WXPayManager.getInstance()
                    ?.sendPayRequest(object : WXPayManager.WXPayCallback {
                        override fun onSuccess() {
                            // Every outcome is emitted with onNext as an HttpResult, never with
                            // onError: success "0", error "-1", denied "-4", cancel "-2", unknown
                            // "-9", each with its own message.
                            e.onNext(HttpResult("支付成功", "0", null, false))
                        }

                        override fun onError(errCode: Int) {
                            // errCode is not carried into the result, so every error yields the
                            // same "-1" result.
                            e.onNext(HttpResult("支付失败，请重试", "-1", null, false))
                        }

                        override fun onDenied() {
                            e.onNext(HttpResult("支付拒绝", "-4", null, false))
                        }

                        override fun onCancel() {
                            e.onNext(HttpResult("支付取消", "-2", null, false))
                        }

                        override fun onUnknown() {
                            e.onNext(HttpResult("支付返回", "-9", null, false))
                        }
                    })
            })
            .compose(RxSchedulers.transformer<HttpResult<Any?>>())
            .subscribeWith(object : HttpSubscriber<Any?>() {
                override fun onSuccess(t: Any?, fromCache: Boolean) {
                    // onSuccess posts a fixed message to payMessageHolder; onError sends its
                    // message to stringData.
                    payMessageHolder?.post("微信支付成功")
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 添加文章阅读量(+1)
     */
    fun addArticleReadCount(articleId: Int?) {
        // ArticleReadCountObserver only logs, so neither success nor failure of the read count
        // reaches any holder or stringData.
        val disposable = ApiManager.instance.getApiService()?.markNewsRead(articleId)
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(ArticleReadCountObserver())
        addDisposable(disposable)
    }

    /**
     * 收藏/取消收藏
     */
    fun toggleCourseCollect(courseId: Int?, isCollect: Boolean) {
        // Works like toggleInstituteFollow: collectSubject when isCollect is true, cancelCollect
        // otherwise, one chain per call.
        val disposable: Disposable? =
            if (isCollect) {
                ApiManager.instance.getApiService()?.collectSubject(courseId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any?>() {
                        override fun onSuccess(t: Any?, fromCache: Boolean) {
                            // courseCollectHolder gets the new state, true after collecting and
                            // false after cancelCollect succeeds.
                            courseCollectHolder?.post(true)
                        }

                        override fun onError(message: String?) {
                            stringData.post(message)
                        }
                    })
            } else {
                ApiManager.instance.getApiService()?.cancelCollect(courseId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any?>() {
                        override fun onSuccess(t: Any?, fromCache: Boolean) {
                            courseCollectHolder?.post(false)
                        }

                        override fun onError(message: String?) {
                            stringData.post(message)
                        }
                    })
            }
        // The disposable of the branch that ran, or null, goes to addDisposable.
        addDisposable(disposable)
    }

    /**
     * 支付宝支付
     * @param orderPayStr 订单支付信息
     */

    fun payWithAlipay(orderPayStr: String?) {
        // A null order string is replaced by an empty string before AlipayHelper is built.
        val payHelper = AlipayHelper(context, orderPayStr ?: "")
        payHelper.pay(object : AlipayHelper.PayCallback {
            override fun onSuccess() {
                // Only success posts to payMessageHolder; errors and cancels are shown as toasts
                // directly and never reach stringData.
                payMessageHolder?.post("支付宝支付成功")
            }

            // onPending does nothing, so a pending payment produces no message at all.
            override fun onPending() {

            }

            // code is not used; every failure shows the same toast.
            override fun onError(code: Int) {
                ToastUtils.show(context, "支付失败，请重试")
            }

            override fun onCancel() {
                ToastUtils.show(context, "支付取消")
            }
        })
    }

    /**
     * 搜索机构或咨询师
     * @param keyword 搜索关键词
     * @param longitude 经度
     * @param latitude 纬度
     *
     * 将机构和咨询师统一转换为 SearchListEntity 列表，每项只带其中之一。
     */
    fun searchInstitutes(keyword: String?, longitude: Double, latitude: Double) {
        // Flattens the search response into one list: all agencies first, then all advisers, each
        // group in the order received.
        val disposable = ApiManager.instance.getApiService()
            ?.searchSubjects(keyword, longitude, latitude)
            ?.map({ httpResult ->
                val searchResultEntity = httpResult.data
                // A null data object leaves both lists null, so an empty list is posted rather
                // than an error.
                val agencyList = searchResultEntity?.agencyList
                val adviserList = searchResultEntity?.adviserList
                val searchList: MutableList<SearchListEntity> = ArrayList()
                // E.g. 2 agencies and 1 adviser give 3 entries: SearchListEntity(agency, null)
                // twice, then SearchListEntity(null, adviser).
                if (agencyList != null && agencyList.isNotEmpty()) {
                    for (entity in agencyList) {
                        searchList.add(SearchListEntity(entity, null))
                    }
                }
                if (adviserList != null && adviserList.isNotEmpty()) {
                    for (entity in adviserList) {
                        searchList.add(SearchListEntity(null, entity))
                    }
                }
                // Unlike the order calls, this conversion keeps the response's isCache flag.
                HttpResult(httpResult.msg, httpResult.code, searchList, httpResult.isCache)
            })
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<MutableList<SearchListEntity>>() {
                override fun onSuccess(t: MutableList<SearchListEntity>?, fromCache: Boolean) {
                    // The list is posted even when it is empty.
                    searchListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        addDisposable(disposable)
    }

    /**
     * 请求输入提示，结果使用回调
     */
    fun requestInputTips(keyWord: String, city: String) {
        val query = InputtipsQuery(keyWord, city)
        // cityLimit = true restricts the tips to the given city.
        query.cityLimit = true
        val inputTips = Inputtips(context, query)
        // The listener is set before the asynchronous request starts; for any rCode other than
        // 1000 the tips are dropped, nothing is posted and no message goes to stringData.
        inputTips.setInputtipsListener { tips, rCode ->
            // 1000 表示请求成功
            if (rCode == 1000) {
                tipListHolder?.post(tips)
            }
        }
        // The request runs asynchronously, so this method returns before any tips arrive.
        inputTips.requestInputtipsAsyn()
    }

    /**
     * 加载课程视频详情
     * @param videoId 视频 ID
     */
    fun loadCourseVideoDetail(videoId: Int) {
        // The key holds only the video id, e.g. 7 gives "getCourseVideoDetail?videoId=7"; the
        // subscriber flag is always true.
        val cacheKey = String.format("getCourseVideoDetail?videoId=%1\$s", videoId)
        HttpClient
            .request(cacheKey, CourseVideoToken().type, ApiManager.instance.getApiService()?.getVideoById(videoId))
            .subscribeWith(object : HttpSubscriber<CourseVideoEntity>(true, cacheKey) {
                override fun onSuccess(t: CourseVideoEntity?, fromCache: Boolean) {
                    // Unlike loadInstituteDetail, a null video is turned into the "data is empty"
                    // error.
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    courseVideoHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载课程视频列表（分页）
     * @param courseId 课程 ID
     * @param pageNo 页码
     */
    fun loadCourseVideoList(courseId: Int, pageNo: Int) {
        // E.g. course 4, page 1 gives "getCourserVideoList?courseId=4&pageNO=1"; the prefix
        // differs from loadRecommendVideos, so the two loads never share a key.
        val cacheKey = String.format("getCourserVideoList?courseId=%1\$s&pageNO=%2\$s", courseId, pageNo)
        HttpClient
            .request(cacheKey, CourseVideoPageToken().type, ApiManager.instance.getApiService()?.listVideosBySubject(courseId, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseVideoEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseVideoEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // courseVideoListHolder is also fed by loadRecommendVideos.
                    courseVideoListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载课程拼团记录（分页）
     * @param courseId 课程 ID
     * @param pageSize 每页数量
     * @param pageNo 页码
     */
    fun loadGroupBuyRecords(courseId: Int, pageSize: Int, pageNo: Int) {
        // Here pageSize is part of the key, e.g. course 9, size 10, page 2 gives
        // "getGroupBuyUser?courseId=9&pageSize=10&pageNO=2".
        val cacheKey = String.format("getGroupBuyUser?courseId=%1\$s&pageSize=%2\$s&pageNO=%3\$s", courseId, pageSize, pageNo)
        HttpClient
            .request(cacheKey, GroupRecordPageToken().type, ApiManager.instance.getApiService()?.getGroupsByUser(courseId, pageSize, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<GroupRecordEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<GroupRecordEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // groupRecordListHolder is fed only by this load.
                    groupRecordListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 创建预约订单
     */
    fun createReserveOrder(courseId: Int, payType: Int, rpId: Int, couponId: Int) {
        // reserveCourse responses get the same conversion as createOrderPay: a String, a Map of
        // WeChat parameters, or null.
        val disposable = ApiManager.instance.getApiService()
            ?.reserveCourse(courseId, payType, rpId, couponId)
            ?.map({ httpResult ->
                val any = httpResult.data
                val entity: OrderPayEntity?
                entity = if (any is String) {
                    OrderPayEntity(any, null)
                } else if (any is Map<*, *>) {
                    // The same keys and casts as in createOrderPay apply; a missing or non-String
                    // value throws and ends the stream with an error.
                    val map = any as Map<String, Any>
                    val pkgStr = map["package"] as String
                    val appId = map["appid"] as String
                    val sign = map["sign"] as String
                    val partnerId = map["partnerid"] as String
                    val prepayId = map["prepayid"] as String
                    val nonceStr = map["noncestr"] as String
                    val timestamp = DateTimeUtil.formatNumber(map["timestamp"] as Double)
                    val wxPay = WXPayEntity(pkgStr, appId, sign, partnerId, prepayId, nonceStr, timestamp)
                    OrderPayEntity(null, wxPay)
                } else {
                    null
                }
                // The rebuilt result keeps msg and code and sets isCache to false.
                HttpResult(httpResult.msg, httpResult.code, entity, false)
            })
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<OrderPayEntity?>() {
                override fun onSuccess(t: OrderPayEntity?, fromCache: Boolean) {
                    Logger.i("订单支付信息>>>" + GsonUtil.getGson().toJson(t))
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    // Posts to orderPayInfoHolder like the other two order calls; only the payType
                    // inside OrderPayModel differs between them.
                    orderPayInfoHolder?.post(OrderPayModel(t, payType))
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        addDisposable(disposable)
    }

    /**
     * 加载课程精选（分页）
     */
    fun loadCourseQuality(pageNo: Int) {
        // One key per page with no other parameters, e.g. "getCourseQuality?pageNO=3".
        val cacheKey = String.format("getCourseQuality?pageNO=%1\$s", pageNo)
        HttpClient
            .request(cacheKey, CourseQualityPageToken().type, ApiManager.instance.getApiService()?.listSubjects(pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseListEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // courseQualityListHolder is fed only by this load.
                    courseQualityListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载推荐视频列表（分页）
     * @param courseId 课程 ID
     * @param pageNo 页码
     */
    fun loadRecommendVideos(courseId: Int, pageNo: Int) {
        // RecommendVideoPageToken describes the same wrapped type as CourseVideoPageToken; only
        // the key prefix and the endpoint differ from loadCourseVideoList.
        val cacheKey = String.format("getCourserRecommendVideo?courseId=%1\$s&pageNO=%2\$s", courseId, pageNo)
        HttpClient
            .request(cacheKey, RecommendVideoPageToken().type, ApiManager.instance.getApiService()?.getVideosByStatus(courseId, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseVideoEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseVideoEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // Shares courseVideoListHolder with loadCourseVideoList.
                    courseVideoListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载已关注文章(分页)
     */
    fun loadFollowArticles(pageNo: Int) {
        // The key has only the page number, e.g. "getFollowArticle?pageNO=1".
        val cacheKey = String.format("getFollowArticle?pageNO=%1\$s", pageNo)
        HttpClient
            .request(cacheKey, ArticleFollowPageToken().type, ApiManager.instance.getApiService()?.listNewsByUser(pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<ArticleListEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<ArticleListEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // Shares articleListHolder with loadArticleList.
                    articleListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 创建拼团订单
     * @param courseId 课程 ID
     * @param payType 支付方式
     */
    fun createGroupBuyOrder(courseId: Int, payType: Int) {
        // payGroup takes only course and payType; its response goes through the same String-or-Map
        // conversion as the other order calls.
        val disposable = ApiManager.instance.getApiService()
            ?.payGroup(courseId, payType)
            ?.map({ httpResult ->
                val any = httpResult.data
                val entity: OrderPayEntity?
                entity = if (any is String) {
                    OrderPayEntity(any, null)
                } else if (any is Map<*, *>) {
                    val map = any as Map<String, Any>
                    val pkgStr = map["package"] as String
                    val appId = map["appid"] as String
                    val sign = map["sign"] as String
                    val partnerId = map["partnerid"] as String
                    val prepayId = map["prepayid"] as String
                    val nonceStr = map["noncestr"] as String
                    val timestamp = DateTimeUtil.formatNumber(map["timestamp"] as Double)
                    val wxPay = WXPayEntity(pkgStr, appId, sign, partnerId, prepayId, nonceStr, timestamp)
                    OrderPayEntity(null, wxPay)
                } else {
                    null
                }
                // isCache is always false in the rebuilt result.
                HttpResult(httpResult.msg, httpResult.code, entity, false)
            })
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<OrderPayEntity?>() {
                override fun onSuccess(t: OrderPayEntity?, fromCache: Boolean) {
                    Logger.i("订单支付信息>>>" + GsonUtil.getGson().toJson(t))
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    // The payType passed to this call is paired with the entity, as in the other
                    // order calls.
                    orderPayInfoHolder?.post(OrderPayModel(t, payType))
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
        addDisposable(disposable)
    }

    /**
     * 加载课程评价列表（分页）
     * @param courseId 课程 ID
     * @param pageNo 页码
     */
    fun loadCourseReplies(courseId: Int, pageNo: Int) {
        // E.g. course 8, page 2 gives "getCourseReply?courseId=8&pageNO=2".
        val cacheKey = String.format("getCourseReply?courseId=%1\$s&pageNO=%2\$s", courseId, pageNo)
        HttpClient
            .request(cacheKey, CourseReplyPageToken().type, ApiManager.instance.getApiService()?.listEvaluations(courseId, pageNo))
            .subscribeWith(object : HttpSubscriber<MultiPageEntity<CourseReplyEntity>>(pageNo == 1, cacheKey) {
                override fun onSuccess(t: MultiPageEntity<CourseReplyEntity>?, fromCache: Boolean) {
                    if (t == null) {
                        onError("data is empty")
                        return
                    }
                    t.isCache = fromCache
                    // courseReplyListHolder is fed only by this load.
                    courseReplyListHolder?.post(t)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }
            })
    }

    /**
     * 加载可用优惠券数量
     *
     * 数量取自返回的优惠券列表大小。
     */
    fun loadCouponCount(courseId: Int, specId: Int) {
        // Goes straight to getOffersByPay with no cache key, and the subscription is not passed to
        // addDisposable.
        ApiManager.instance.getApiService()?.getOffersByPay(courseId, specId)
            ?.map({ httpResult ->
                val couponListEntity = httpResult.data
                // The coupon list is reduced to its size: 3 coupons post 3, and a null list posts
                // 0.
                val count = couponListEntity?.size ?: 0
                HttpResult(httpResult.msg, httpResult.code, count, httpResult.isCache)
            })
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<Int>() {
                override fun onSuccess(t: Int?, fromCache: Boolean) {
                    couponCountHolder?.post(t)
                }

                override fun onError(message: String?) {
                    // Failures are only logged; neither couponCountHolder nor stringData receives
                    // anything.
                    Logger.e("获取可用优惠券数量失败>>>$message")
                }
            })
    }

    /**
     * 加载城市数据（从本地 JSON 文件）
     *
     * 功能说明：
     * - 读取 assets/city.json 文件
     * - 解析 JSON 数据
     * - 为每个城市创建索引（拼音首字母）
     * - 对城市列表排序
     */
    fun loadCityData() {
        // Reading and parsing happen inside Observable.create; any exception, such as a missing
        // file or malformed JSON, goes to emitter.onError and ends in the observer's onError
        // below.
        Observable
            .create({ emitter: ObservableEmitter<CityDataEntity> ->
                try {
                    val jsonString = AssetUtils.readAssetFile(context, "city.json")
                    val cityData = GsonUtil.getGson()
                        .fromJson(jsonString, CityDataEntity::class.java)
                    emitter.onNext(cityData)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            })
            .doOnNext(Consumer { cityDataEntity: CityDataEntity ->
                val cityList = cityDataEntity.cityList
                // A null cityList skips indexing and sorting, and the entity is still posted.
                if (cityList != null) {
                    // 为每个城市创建索引（拼音首字母）
                    for (cityBean in cityList) {
                        val pinYin = cityBean.pinyin
                        // index is the first character of pinyin as stored, e.g. "beijing" gives
                        // "b"; a null or empty pinyin gives "#".
                        val index =
                            if (pinYin.isNullOrEmpty()) "#" else pinYin?.substring(
                                0,
                                1
                            )
                        // Every city gets its index before the list is sorted in place by the
                        // elements' own ordering, all inside doOnNext before the observer sees the
                        // data.
                        cityBean.index = index
                    }
                    // 排序
                    cityList.sort()
                }
            })
            .compose(RxSchedulers.transformer())
            .safeSubscribe(object : Observer<CityDataEntity> {
                // The Disposable is ignored, so this load is not registered with addDisposable.
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(cityDataEntity: CityDataEntity) {
                    // The data arrives already indexed and sorted.
                    handleCityData(cityDataEntity)
                }

                override fun onError(e: Throwable) {
                    // Errors are only printed; nothing is posted to cityDataHolder or stringData.
                    e.printStackTrace()
                }

                override fun onComplete() {}
            })
    }

    private fun handleCityData(dataResult: CityDataEntity?) {
        // The only place city data is posted.
        cityDataHolder?.post(dataResult)
    }

    /**
     * 加载课程分类列表
     *
     * 功能说明：
     * - 从服务器获取所有课程分类
     * - 在每个分类的子分类列表顶部添加"全部"选项
     */
    fun loadCourseClassifies() {
        // The load has no parameters, so the fixed key "getCourseClassify" is used for both the
        // request and the subscriber.
        HttpClient
            .request(
                "getCourseClassify",
                CourseClassifyListToken().type,
                ApiManager.instance.getApiService()?.getAllCourses()
            )
            .doOnNext { result ->
                val entityList = result.data
                // A null data list passes through untouched and is posted as null.
                if (entityList != null) {
                    // 为每个分类添加"全部"选项
                    for (entity in entityList) {
                        // Each classifyList gets a 全部 entry inserted at index 0, so n
                        // subclassifies become n+1; a null classifyList is skipped by the safe
                        // call.
                        val classifyList = entity.classifyList
                        // This runs in doOnNext, before the subscriber, so courseClassifyHolder
                        // receives the lists with the entry already in place.
                        classifyList?.add(
                            0,
                            CourseClassifyEntity(
                                0,
                                "全部",
                                null,
                                null,
                                true
                            )
                        )
                    }
                }
            }
            .subscribeWith(object : HttpSubscriber<List<CourseClassifyEntity>?>(true, "getCourseClassify") {
                override fun onSuccess(data: List<CourseClassifyEntity>?, fromCache: Boolean) {
                    // The data is forwarded unchanged, null included.
                    onCourseClassifyLoaded(data)
                }

                override fun onError(message: String?) {
                    stringData.post(message)
                }

                private fun onCourseClassifyLoaded(data: List<CourseClassifyEntity>?) {
                    courseClassifyHolder?.post(data)
                }
            })
    }

}
