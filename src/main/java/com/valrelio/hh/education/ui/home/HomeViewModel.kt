/*
 * Loads the home-screen data (banners, menu, notice, paged institutes) and the unread message
 * count, and gives each result to its own CallbackHolder. Each loader except the unread count
 * passes a cache key, a Gson TypeToken type and the API call to HttpClient.request. It then
 * subscribes an HttpSubscriber whose onSuccess posts into the matching holder. The *LiveData
 * getters create the holders lazily, so observers and loaders share one instance per view model.
 * Only institute failures reach the inherited stringData, while the other loaders just log theirs.
 */
package com.valrelio.hh.education.ui.home

import android.content.Context
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.HomeMenuEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.NoticeListEntity
import com.google.gson.reflect.TypeToken
import com.renvafen.utils.Logger

class HomeViewModel(context: Context) : BasePresenter(context) {

    /**
     * These named TypeToken subclasses keep the full generic response type that erasure would
     * otherwise lose, and each loader passes it to HttpClient.request through .type.
     */
    private class BannerType : TypeToken<HttpResult<ArrayList<HomeBannerEntity>>>()
    private class MenuType : TypeToken<HttpResult<List<HomeMenuEntity>>>()
    private class NoticeType : TypeToken<HttpResult<NoticeListEntity>>()
    private class InstituteType : TypeToken<HttpResult<MultiPageEntity<InstituteListEntity>>>()

    /**
     * These are the backing fields for the lazy getters below, and each stays null until its
     * getter is first read.
     */
    private var bannerHolder: CallbackHolder<ArrayList<HomeBannerEntity>>? = null
    private var menuHolder: CallbackHolder<List<HomeMenuEntity>>? = null
    private var noticeHolder: CallbackHolder<NoticeListEntity>? = null
    private var instituteHolder: CallbackHolder<MultiPageEntity<InstituteListEntity>>? = null
    private var unreadCountHolder: CallbackHolder<Int>? = null

    /**
     * The getter creates the holder on first access and returns that same instance afterwards, so
     * a loader that posts before any observer binds still writes to the holder that observers
     * later get.
     */
    val bannerLiveData: CallbackHolder<ArrayList<HomeBannerEntity>>?
        get() {
            if (bannerHolder == null) bannerHolder = CallbackHolder()
            return bannerHolder
        }
    val menuLiveData: CallbackHolder<List<HomeMenuEntity>>?
        get() {
            if (menuHolder == null) menuHolder = CallbackHolder()
            return menuHolder
        }
    val noticeLiveData: CallbackHolder<NoticeListEntity>?
        get() {
            if (noticeHolder == null) noticeHolder = CallbackHolder()
            return noticeHolder
        }
    val instituteLiveData: CallbackHolder<MultiPageEntity<InstituteListEntity>>?
        get() {
            if (instituteHolder == null) instituteHolder = CallbackHolder()
            return instituteHolder
        }
    val unreadCountLiveData: CallbackHolder<Int>?
        get() {
            if (unreadCountHolder == null) unreadCountHolder = CallbackHolder()
            return unreadCountHolder
        }

    fun loadInstituteList(longitude: Double, latitude: Double, page: Int) {
        // The key changes with the page, so page 2 gives getInstituteList?pageNO=2 and each page
        // gets its own key.
        val key = String.format("getInstituteList?pageNO=%1\$s", page)
        HttpClient.request(key,
                InstituteType().type,
                ApiManager.instance.getApiService()?.listAgency(longitude, latitude, page))
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<InstituteListEntity>>(page == 1, key) {
                    override fun onSuccess(entity: MultiPageEntity<InstituteListEntity>?, cache: Boolean) {
                        // A null entity goes to onError, so observers see a message on stringData
                        // instead of a null post.
                        if (entity == null) onError("data is empty") else {
                            // This copies the subscriber's cache flag onto the entity, so the
                            // observer can tell a cached page from a fresh one.
                            entity.isCache = cache
                            instituteLiveData?.post(entity)
                        }
                    }

                    override fun onError(error: String?) {
                        stringData.post(error)
                    }

                })
    }

    fun loadBanner() {
        HttpClient.request("getHomeBanner",
                BannerType().type,
                ApiManager.instance.getApiService()?.indexBanners)
                .subscribeWith(object : HttpSubscriber<ArrayList<HomeBannerEntity>>(true, "getHomeBanner") {
                    override fun onSuccess(list: ArrayList<HomeBannerEntity>?, cache: Boolean) {
                        // The list is posted as it is, with no null or empty check, unlike notice
                        // and institutes.
                        bannerLiveData?.post(list)
                    }

                    override fun onError(error: String?) {
                        Logger.d("获取首页广告轮播失败>>>$error")
                    }

                })
    }

    fun loadMenu() {
        HttpClient.request("getHomeMenu",
                MenuType().type,
                ApiManager.instance.getApiService()?.indexCourses)
                .subscribeWith(object : HttpSubscriber<List<HomeMenuEntity>>(true, "getHomeMenu") {
                    override fun onSuccess(list: List<HomeMenuEntity>?, cache: Boolean) {
                        menuLiveData?.post(list)
                    }

                    override fun onError(error: String?) {
                        Logger.d("获取首页菜单失败>>>$error")
                    }
                })
    }

    fun loadNotice() {
        HttpClient.request("getHomeNotice",
                NoticeType().type,
                ApiManager.instance.getApiService()?.bulletin)
                .subscribeWith(object : HttpSubscriber<NoticeListEntity>(true, "getHomeNotice") {
                    override fun onSuccess(entity: NoticeListEntity?, cache: Boolean) {
                        // A null notice is turned into an error, and that error is only logged, so
                        // noticeLiveData never receives null.
                        if (entity == null) onError("data is empty") else noticeLiveData?.post(entity)
                    }

                    override fun onError(error: String?) {
                        Logger.d("获取首页公告失败>>>$error")
                    }

                })
    }

    fun loadUnreadCount() {
        // The API observable is used directly with RxSchedulers.transformer() rather than through
        // HttpClient.request, so no key or TypeToken is involved. If getApiService() or
        // unreadCount is null, the safe calls skip the request without any message.
        ApiManager.instance.getApiService()?.unreadCount?.compose(RxSchedulers.transformer())?.subscribeWith(UnreadCountObserver())
    }

    /**
     * This is an inner class so it can reach unreadCountLiveData, and it uses HttpSubscriber's
     * no-argument constructor, unlike the keyed subscribers above.
     */
    private inner class UnreadCountObserver : HttpSubscriber<Int>() {
        override fun onSuccess(integer: Int?, fromCache: Boolean) {
            // A null count becomes 0, so the Int holder never receives null.
            unreadCountLiveData?.post(integer?:0)
        }

        override fun onError(error: String?) {
            Logger.d("获取消息未读数量失败》》》$error")
        }

    }

}
