/*
 * Backs the personal-centre screens by sending API calls and handing each outcome to observers
 * through CallbackHolder instances created on first access. Paged lists and the timetable go
 * through HttpClient.request with a request key and a generic Gson type. The other calls go
 * through RxSchedulers.transformer() directly. Successes post to a typed holder or to the
 * inherited objectData, and most failures post their message to the inherited stringData. Several
 * calls update the locally stored user in a doOnNext consumer before the subscriber sees the
 * result, and uploadImage chains into updateUserInfo. Most subscriptions are registered with
 * addDisposable.
 */
package com.valrelio.hh.education.ui.person

import android.content.Context
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.BuyingListEntity
import com.valrelio.hh.education.model.CollectListEntity
import com.valrelio.hh.education.model.FollowListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MakeListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.TimetableEntity
import com.valrelio.hh.education.model.UploadFileEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.google.gson.reflect.TypeToken
import com.renvafen.utils.Logger
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class PersonPresenter(context: Context) : BasePresenter(context) {

    /**
     * Each holder stays null until its getter first runs; the getter then creates it once and
     * returns that same instance, so observers and posts for one result kind always meet on one
     * holder.
     */
    private var userInfoData: CallbackHolder<UserInfoEntity>? = null
    private var commonData: CallbackHolder<Any>? = null
    /**
     * Carries the fieldType of a finished updateUserInfo call, not the updated value itself.
     */
    private var integerData: CallbackHolder<Int>? = null
    private var followListData: CallbackHolder<MultiPageEntity<FollowListEntity>>? = null
    private var collectListData: CallbackHolder<MultiPageEntity<CollectListEntity>>? = null
    private var buyingListData: CallbackHolder<MultiPageEntity<BuyingListEntity>>? = null
    private var makeListData: CallbackHolder<MultiPageEntity<MakeListEntity>>? = null
    private var timetableData: CallbackHolder<List<TimetableEntity>>? = null

    /**
     * The return type is nullable, but the field is assigned just before it is returned, so a
     * caller on the same thread always gets a holder.
     */
    fun getUserInfoData(): CallbackHolder<UserInfoEntity>? {
        if (userInfoData == null) {
            userInfoData = CallbackHolder()
        }
        return userInfoData
    }

    fun getCommonData(): CallbackHolder<Any>? {
        if (commonData == null) {
            commonData = CallbackHolder()
        }
        return commonData
    }

    fun getIntegerData(): CallbackHolder<Int>? {
        if (integerData == null) {
            integerData = CallbackHolder()
        }
        return integerData
    }

    fun getFollowListData(): CallbackHolder<MultiPageEntity<FollowListEntity>>? {
        if (followListData == null) {
            followListData = CallbackHolder()
        }
        return followListData
    }

    fun getCollectListData(): CallbackHolder<MultiPageEntity<CollectListEntity>>? {
        if (collectListData == null) {
            collectListData = CallbackHolder()
        }
        return collectListData
    }

    fun getBuyingListData(): CallbackHolder<MultiPageEntity<BuyingListEntity>>? {
        if (buyingListData == null) {
            buyingListData = CallbackHolder()
        }
        return buyingListData
    }

    fun getMakeListData(): CallbackHolder<MultiPageEntity<MakeListEntity>>? {
        if (makeListData == null) {
            makeListData = CallbackHolder()
        }
        return makeListData
    }

    fun getTimetableData(): CallbackHolder<List<TimetableEntity>>? {
        if (timetableData == null) {
            timetableData = CallbackHolder()
        }
        return timetableData
    }

    /**
     * 约课列表
     */
    fun loadMakeList(page: Int) {
        // localUrl identifies the request to HttpClient.request and HttpSubscriber; the API call
        // receives page directly instead. For page 2 it formats to "getMakeList?pageNO=2", so each
        // page gets its own key.
        val localUrl = String.format("getMakeList?pageNO=%1\$s", page)
        // The anonymous TypeToken subclass keeps the full generic type
        // HttpResult<MultiPageEntity<MakeListEntity>> readable at runtime despite erasure; the
        // other loaders use named TypeToken classes for the same purpose.
        val type = object : TypeToken<HttpResult<MultiPageEntity<MakeListEntity>>>() {

        }.type
        // getApiService() may return null; in that case a null observable is what
        // HttpClient.request receives.
        val observable = ApiManager.instance.getApiService()?.listReservedSubjects(page)
        addDisposable(HttpClient.request(localUrl, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<MakeListEntity>>(page == 1, localUrl) {
                    override fun onSuccess(entity: MultiPageEntity<MakeListEntity>?, isCache: Boolean) {
                        // A null payload is routed into onError, so the make-list holder only ever
                        // receives non-null pages.
                        if (entity == null) {
                            onError("data is empty")
                        } else {
                            // The isCache flag handed to onSuccess is copied onto the page so the
                            // observer can read it along with the data.
                            entity.isCache = isCache
                            getMakeListData()?.post(entity)
                        }
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }))
    }


    /**
     * 购买记录列表
     */
    fun loadBuyingList(page: Int) {
        // Same flow as loadMakeList, with BuyingListTypeToken supplying the type and its own key
        // prefix.
        val localUrl = String.format("getBuyingList?pageNO=%1\$s", page)
        val type = BuyingListTypeToken().type
        val observable = ApiManager.instance.getApiService()?.listBoughtSubjects(page)
        addDisposable(HttpClient.request(localUrl, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<BuyingListEntity>>(page == 1, localUrl) {
                    override fun onSuccess(entity: MultiPageEntity<BuyingListEntity>?, isCache: Boolean) {
                        if (entity == null) {
                            onError("data is empty")
                        } else {
                            entity.isCache = isCache
                            getBuyingListData()?.post(entity)
                        }
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }))
    }

    /**
     * 取消机构关注
     */
    fun cancelFollow(agencyId: Int) {
        // No request key is used here; the chain is null-safe throughout, so a null service passes
        // null to addDisposable.
        addDisposable(ApiManager.instance.getApiService()?.cancelAgency(agencyId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        // Success posts the constant false rather than the server payload, and
                        // cancelCollect posts the same value, so an objectData observer sees
                        // identical results for both calls.
                        objectData.post(false)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 机构关注列表
     */
    fun loadFollowList(page: Int) {
        // Same flow as loadMakeList, keyed by "getFollowList" and typed by FollowListTypeToken.
        val localUrl = String.format("getFollowList?pageNO=%1\$s", page)
        val type = FollowListTypeToken().type
        val observable = ApiManager.instance.getApiService()?.listFollowedAgencies(page)
        addDisposable(HttpClient.request(localUrl, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<FollowListEntity>>(page == 1, localUrl) {
                    override fun onSuccess(entity: MultiPageEntity<FollowListEntity>?, isCache: Boolean) {
                        if (entity == null) {
                            onError("data is empty")
                        } else {
                            entity.isCache = isCache
                            getFollowListData()?.post(entity)
                        }
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }))
    }

    /**
     * 课程收藏列表
     */
    fun loadCollectList(page: Int) {
        // Same flow as loadMakeList, keyed by "getCollectList" and typed by CollectListTypeToken.
        val localUrl = String.format("getCollectList?pageNO=%1\$s", page)
        val type = CollectListTypeToken().type
        val observable = ApiManager.instance.getApiService()?.listCollectedSubjects(page)
        addDisposable(HttpClient.request(localUrl, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<CollectListEntity>>(page == 1, localUrl) {
                    override fun onSuccess(entity: MultiPageEntity<CollectListEntity>?, isCache: Boolean) {
                        if (entity == null) {
                            onError("data is empty")
                        } else {
                            entity.isCache = isCache
                            getCollectListData()?.post(entity)
                        }
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }))
    }

    /**
     * 更新收藏状态
     */
    fun cancelCollect(subjectId: Int) {
        addDisposable(ApiManager.instance.getApiService()?.cancelCollect(subjectId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        objectData?.post(false)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    fun sendFeedback(feedback: String?) {
        addDisposable(ApiManager.instance.getApiService()?.addSuggestion(feedback)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        // sendFeedback, updatePassword, register and changePhone all post the raw
                        // server payload to objectData, so one observer cannot tell which of them
                        // finished.
                        objectData.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 变更密码
     */
    fun updatePassword(phone: String?, password: String?, confirmPassword: String?, code: String?) {
        addDisposable(ApiManager.instance.getApiService()?.updateUserPassword(phone, password, confirmPassword, code)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        objectData.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 注册
     */
    fun register(phone: String, password: String, code: String) {
        addDisposable(ApiManager.instance.getApiService()?.register(phone, password, code)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        objectData.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 更新用户个人信息
     */
    fun updateUserInfo(headImage: String?, userName: String?, sex: Int?, birthday: String?, fieldType: Int) {
        // All four values are sent to the server. Only the field selected by fieldType is copied
        // into the stored user: 1 is the head image, 2 the user name, 3 sex and 4 the birthday.
        addDisposable(ApiManager.instance.getApiService()?.updateUserInfo(headImage, userName, sex, birthday)
                ?.doOnNext(UserFieldUpdateConsumer(fieldType, headImage, userName, sex, birthday))
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        // The observer gets fieldType back to learn which field changed; after
                        // uploadImage this is 1.
                        getIntegerData()?.post(fieldType)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 变更手机号
     */
    fun changePhone(phone: String?, mcode: String?) {
        addDisposable(ApiManager.instance.getApiService()?.updateBindMobile(phone, mcode)
                ?.doOnNext(PhoneChangeConsumer<Any>(phone))
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        objectData.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 更换手机号时获取验证码
     */
    fun sendMobileChangeCode(phone: String) {
        // Differs from sendPasswordChangeCode and sendSmsCode only in the endpoint it calls.
        addDisposable(ApiManager.instance.getApiService()?.getCodeForMobileChange(phone)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        // The getters for commonData, used here and by sendPasswordChangeCode and
                        // sendSmsCode, post to the same holder. A single observer cannot tell
                        // which of the three requests finished.
                        getCommonData()?.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 修改密码时获取验证码
     */
    fun sendPasswordChangeCode(phone: String) {
        addDisposable(ApiManager.instance.getApiService()?.getCodeForPasswordChange(phone)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        getCommonData()?.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 验证码获取
     */
    fun sendSmsCode(phone: String) {
        addDisposable(ApiManager.instance.getApiService()?.getCode(phone)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        getCommonData()?.post(entity)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                })
        )
    }

    /**
     * 用户课程表获取
     */
    fun loadUserTimetable(userId: String?) {
        // userId only shapes localUrl; listSchedules is called with no arguments.
        val localUrl = String.format("getUserTimetable?userId=%1\$s", userId)
        val type = TimetableListTypeToken().type
        val observable = ApiManager.instance.getApiService()?.listSchedules()
        addDisposable(HttpClient.request(localUrl, type, observable)
                .subscribeWith(object : HttpSubscriber<List<TimetableEntity>>(true, localUrl) {
                    override fun onSuccess(entity: List<TimetableEntity>?, isCache: Boolean) {
                        setTimetable(entity, isCache)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    // Unlike the list loaders, a null list is posted as it is, and the isCache
                    // flag is dropped.
                    private fun setTimetable(entity: List<TimetableEntity>?, isCache: Boolean) {
                        getTimetableData()?.post(entity)
                    }
                }))
    }

    /**
     * 用户上传头像
     */
    fun uploadImage(file: File) {
        Logger.i("文件大小: " + file.length())
        //创建文件请求对象
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // The whole file becomes one form-data part named "file" and carries the file's own name.
        val fileRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        multipartBodyBuilder.addFormDataPart("file", file.name, fileRequestBody)

        // uploadFile receives the list of built parts rather than the whole multipart body.
        val parts = multipartBodyBuilder.build().parts()

        val observable = ApiManager.instance.getApiService()?.uploadFile(parts)?.compose(RxSchedulers.transformer())
        observable?.subscribeWith(object : HttpSubscriber<UploadFileEntity>() {

            override fun onError(msg: String?) {
                // A null message is replaced with a fixed upload-failure text, so stringData
                // always receives a non-null string here.
                stringData.post(if (msg == null) "图片上传失败，请重试" else msg)
            }

            override fun onSuccess(entity: UploadFileEntity?, isCache: Boolean) {
                Logger.i("服务器返回图片地址>>>" + entity?.url)
                // Success chains into updateUserInfo with only the returned URL and fieldType 1.
                // The new head image therefore reaches the server and the stored user, and
                // integerData then receives 1.
                updateUserInfo(entity?.url, null, null, null, 1)
            }
        })
    }

    /**
     * 更新课程表课程
     */
    fun updateTimetableCourse(name: String?, day: Int?, num: Int?) {
        // Both outcomes are only logged; nothing is posted to any holder, stringData or
        // objectData.
        val observable = ApiManager.instance.getApiService()?.updateSchedule(name, day, num)
        observable?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(entity: Any?, isCache: Boolean) {
                        Logger.i("更新课程表课程成功>>>name>>>" + name + ">>>" + "day>>>" + day + ">>>" + "num>>>" + num)
                    }

                    override fun onError(msg: String?) {
                        Logger.e("更新课程表课程失败")
                    }
                })
    }

    /**
     * 获取用户信息
     */
    fun loadUserInfo() {
        // UserInfoConsumer stores the fetched user before onSuccess posts it to the user-info
        // holder. A failure is only logged and nothing reaches stringData.
        ApiManager.instance.getApiService()?.userInfo?.doOnNext(UserInfoConsumer)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<UserInfoEntity>() {
                    override fun onSuccess(entity: UserInfoEntity?, isCache: Boolean) {
                        getUserInfoData()?.post(entity)
                    }

                    override fun onError(msg: String?) {
                        Logger.e("获取用户信息失败>>>" + msg)
                    }

                })
    }
}
