/*
 * Acts as the presenter for friends, friend invitations and the "dynamic" (circle) feed, turning
 * each user action into an Rx request and handing results back to observers. Each result kind has
 * its own CallbackHolder, created lazily by its getter, so the screen that observes a holder and
 * the method that posts to it share one instance. Most methods call the API, apply
 * RxSchedulers.transformer(), and subscribe with an HttpSubscriber that posts success to a holder
 * (or to objectData) and error text to stringData. Every subscription is passed to addDisposable.
 * deleteFriend and updateCircleImage add a doOnNext step that changes local state before the
 * subscriber runs, and the three lookups that build a key string go through HttpClient.request
 * together with a TypeToken.
 */
package com.valrelio.hh.education.ui.friend

import android.content.Context
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.DynamicClassifyEntity
import com.valrelio.hh.education.model.DynamicListEntity
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.InviteMessageEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.UploadFileEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.google.gson.reflect.TypeToken
import com.hyphenate.chat.EMClient
import com.renvafen.utils.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * stringData, objectData and addDisposable are used below but not declared in this class; every
 * error message and each untyped success result goes through them.
 */
class FriendViewModel(context: Context) : BasePresenter(context) {
    /**
     * All holders start null and are only created by their getters. Post methods call the getter
     * rather than the field, so a post made before any observer asked still creates the holder
     * that later observers receive.
     */
    private var inviteMessages: CallbackHolder<List<InviteMessageEntity>>? = null
    private var userInfo: CallbackHolder<UserInfoEntity>? = null
    private var imageUrl: CallbackHolder<String>? = null
    private var classifies: CallbackHolder<ArrayList<DynamicClassifyEntity>>? = null
    private var dynamicList: CallbackHolder<MultiPageEntity<DynamicListEntity>>? = null
    private var friendTypeResult: CallbackHolder<Int>? = null
    private var circleImageResult: CallbackHolder<Any>? = null
    private var likeResult: CallbackHolder<Int>? = null
    private var replyResult: CallbackHolder<DynamicReplyEntity>? = null
    private var deleteResult: CallbackHolder<Any>? = null

    /**
     * This is the lazy-create pattern used by every getter below. The return type is nullable, but
     * once the assignment has run the result is non-null, so the ?. calls on these getters always
     * reach post.
     */
    fun getInviteMessages(): CallbackHolder<List<InviteMessageEntity>>? {
        if (inviteMessages == null) inviteMessages = CallbackHolder()
        return inviteMessages
    }

    /**
     * Both loadUserByEaseId and findUser post here, so an observer receives users from either
     * lookup without knowing which one produced them.
     */
    fun getUserInfo(): CallbackHolder<UserInfoEntity>? {
        if (userInfo == null) userInfo = CallbackHolder()
        return userInfo
    }

    fun getImageUrl(): CallbackHolder<String>? {
        if (imageUrl == null) imageUrl = CallbackHolder()
        return imageUrl
    }

    fun getClassifies(): CallbackHolder<ArrayList<DynamicClassifyEntity>>? {
        if (classifies == null) classifies = CallbackHolder()
        return classifies
    }

    fun getDynamicList(): CallbackHolder<MultiPageEntity<DynamicListEntity>>? {
        if (dynamicList == null) dynamicList = CallbackHolder()
        return dynamicList
    }

    /**
     * Holds the requested type sent by updateFriendType. No server data is posted here.
     */
    fun getFriendTypeResult(): CallbackHolder<Int>? {
        if (friendTypeResult == null) friendTypeResult = CallbackHolder()
        return friendTypeResult
    }

    fun getCircleImageResult(): CallbackHolder<Any>? {
        if (circleImageResult == null) circleImageResult = CallbackHolder()
        return circleImageResult
    }

    /**
     * Receives the list position of the liked item for both like and unlike, never the new like
     * state.
     */
    fun getLikeResult(): CallbackHolder<Int>? {
        if (likeResult == null) likeResult = CallbackHolder()
        return likeResult
    }

    fun getReplyResult(): CallbackHolder<DynamicReplyEntity>? {
        if (replyResult == null) replyResult = CallbackHolder()
        return replyResult
    }

    /**
     * Shared by deleteFriend and deleteDynamic, so an observer cannot tell which deletion
     * succeeded from the posted value alone.
     */
    fun getDeleteResult(): CallbackHolder<Any>? {
        if (deleteResult == null) deleteResult = CallbackHolder()
        return deleteResult
    }

    /**
     * Reads the locally stored invitations through InviteListOnSubscribe. Failures are only
     * printed, never posted to stringData, and if the stored list is null nothing is emitted, so
     * the holder is left untouched.
     */
    fun loadInviteMessages() {
        Observable.create(InviteListOnSubscribe)
                .compose(RxSchedulers.transformer())
                .safeSubscribe(object : Observer<Any> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(t: Any) {
                        // The observer is typed Observer<Any>, so the cast restores the list type
                        // emitted by InviteListOnSubscribe.
                        postInviteMessages(t as List<InviteMessageEntity>)
                    }

                    override fun onError(e: Throwable) {
                        e?.printStackTrace()
                    }

                    override fun onComplete() {

                    }
                })
    }

    fun loadUserByEaseId(easeId: String?) {
        // For example, easeId "u1" gives "getUserByEaseId?easeId=u1", and a null easeId gives
        // "easeId=null". The same key is handed to both HttpClient.request and HttpSubscriber.
        val key = String.format("getUserByEaseId?easeId=%1\$s", easeId)
        // The anonymous TypeToken subclass keeps the full generic type HttpResult<UserInfoEntity>,
        // which erasure would otherwise lose, so HttpClient.request receives it as a Type.
        val type = object : TypeToken<HttpResult<UserInfoEntity>>() {}.type
        HttpClient.request<UserInfoEntity>(key, type, ApiManager.instance.getApiService()?.findUserByHuanxinId(easeId))
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<UserInfoEntity>(true, key) {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: UserInfoEntity?, isCache: Boolean) {
                        // A null payload is turned into an error message, so observers of userInfo
                        // never receive null.
                        if (t == null) onError("获取用户失败") else getUserInfo()?.post(t)
                    }
                }).let { addDisposable(it) }
    }

    /**
     * Unlike loadUserByEaseId, this goes straight to the API service with no key and no
     * HttpClient.request. The result still lands in the shared userInfo holder.
     */
    fun findUser(keyword: String?) {
        ApiManager.instance.getApiService()?.findUserByMobile(keyword)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<UserInfoEntity>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: UserInfoEntity?, isCache: Boolean) {
                        if (t == null) onError("查找用户失败") else getUserInfo()?.post(t)
                    }
                }).let { addDisposable(it) }
    }

    /**
     * Builds the fixed category list locally without a network call and posts it on the calling
     * thread. Only the first entry, "全部", starts with the true flag.
     */
    fun loadClassifies() {
        val list = ArrayList<DynamicClassifyEntity>()
        list.add(DynamicClassifyEntity("全部", true))
        list.add(DynamicClassifyEntity("生活点滴", false))
        list.add(DynamicClassifyEntity("健康动态", false))
        list.add(DynamicClassifyEntity("知识学习", false))
        list.add(DynamicClassifyEntity("爱好特长", false))
        list.add(DynamicClassifyEntity("社会参与", false))
        getClassifies()?.post(list)
    }

    fun uploadImage(file: File) {
        Logger.i("文件大小: " + file.length())
        // The MultipartBody is built only so that its parts() list can be passed to uploadFile.
        // The list has one form part named "file" that carries the file's own name.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        builder.addFormDataPart("file", file.name, body)
        val requestBodyList = builder.build().parts()

        ApiManager.instance.getApiService()?.uploadFile(requestBodyList)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<UploadFileEntity>() {
                    override fun onError(msg: String?) {
                        // A null message from the subscriber is replaced with a default
                        // upload-failed text, so stringData always gets something to show here.
                        stringData.post(msg ?: "图片上传失败，请重试")
                    }

                    override fun onSuccess(t: UploadFileEntity?, isCache: Boolean) {
                        Logger.i("服务器返回图片地址>>>" + t?.url)
                        // There is no null check here, unlike the user and reply handlers: a
                        // missing payload or url posts null to imageUrl.
                        getImageUrl()?.post(t?.url)
                    }
                }).let { addDisposable(it) }
    }

    /**
     * Goes through the chat SDK instead of the app API. AddContactOnSubscribe makes the call when
     * the subscription starts, on whatever thread RxSchedulers.transformer() subscribes on.
     */
    fun addFriend(userName: String?) {
        Observable.create(AddContactOnSubscribe(userName))
                .compose(RxSchedulers.transformer())
                .subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        // objectData is also the target of agreeFriendApply and publishDynamic, so
                        // its observers cannot tell these three successes apart.
                        objectData.post(t)
                    }

                }).let { addDisposable(it) }
    }

    fun agreeFriendApply(easeId: String?) {
        ApiManager.instance.getApiService()?.agreeFriendApply(easeId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        objectData.post(t)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }).let {
                    addDisposable(it)
                }
    }

    /**
     * All four arguments are forwarded to releaseCircle unchanged. On success the raw payload goes
     * to objectData.
     */
    fun publishDynamic(content: String, images: String, type: Int, classifyId: Int) {
        ApiManager.instance.getApiService()?.releaseCircle(content, images, type, classifyId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        objectData.post(t)
                    }

                }).let { addDisposable(it) }
    }

    fun deleteFriend(friendId: String?, easeId: String?) {
        // The server removal uses friendId, while the local conversation and invitation cleanup in
        // DeleteConversationConsumer uses easeId, so both must identify the same friend.
        ApiManager.instance.getApiService()?.removeFriendApply(friendId)
                ?.doOnNext(DeleteConversationConsumer(easeId))
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        getDeleteResult()?.post(t)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }).let { addDisposable(it) }
    }

    /**
     * The ids are passed to replyCircle as given, nulls included. A null reply payload is reported
     * as "data is empty" instead of being posted.
     */
    fun sendReply(circleId: Int?, toUserId: String?, content: String, replyId: Int?) {
        ApiManager.instance.getApiService()?.replyCircle(circleId, toUserId, content, replyId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<DynamicReplyEntity>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: DynamicReplyEntity?, isCache: Boolean) {
                        if (t == null) onError("data is empty") else getReplyResult()?.post(t)
                    }
                }).let { addDisposable(it) }
    }

    /**
     * A successful post removal uses the same deleteResult holder as deleteFriend.
     */
    fun deleteDynamic(circleId: Int) {
        ApiManager.instance.getApiService()?.removeCircle(circleId)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        getDeleteResult()?.post(t)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }).let { addDisposable(it) }
    }

    fun loadFriendCircle(issueType: Int?, pageNo: Int) {
        // For example, issueType 2 and pageNo 1 give "getFriendCircle?issueType=2&pageNO=1", so
        // each category and page has its own key.
        val key = String.format("getFriendCircle?issueType=%1\$s&pageNO=%2\$s", issueType, pageNo)
        val type = object : TypeToken<HttpResult<MultiPageEntity<DynamicListEntity>>>() {}.type

        // No RxSchedulers.transformer() is applied here, unlike most methods, so threading depends
        // on what HttpClient.request returns.
        val build = HttpClient.request<MultiPageEntity<DynamicListEntity>>(key, type, ApiManager.instance.getApiService()?.getCirclesByUser(issueType, pageNo))
        // The first HttpSubscriber argument is true only for page 1; every later page passes
        // false.
        build?.subscribeWith(object : HttpSubscriber<MultiPageEntity<DynamicListEntity>>(pageNo == 1, key) {
            override fun onSuccess(t: MultiPageEntity<DynamicListEntity>?, isCache: Boolean) {
                if (t == null) onError("data is empty") else {
                    // Copying the isCache flag onto the page lets observers of dynamicList tell a
                    // cached page from a fresh one.
                    t.isCache = isCache
                    getDynamicList()?.post(t)
                }
            }

            override fun onError(msg: String?) {
                stringData.post(msg)
            }
        }).let { addDisposable(it) }
    }

    /**
     * Runs inside the deleteFriend chain. Only when the server reports success does it delete the
     * chat conversation together with its messages (the true argument), remove the stored
     * invitation, and broadcast two refresh events; a failed result changes nothing locally.
     */
    private class DeleteConversationConsumer(private val username: String?) : Consumer<HttpResult<Any>> {
        @Throws(Exception::class)
        override fun accept(result: HttpResult<Any>) {
            handleResult(result)
        }

        private fun handleResult(result: HttpResult<Any>) {
            if (result.isSuccess) {
                EMClient.getInstance().chatManager().deleteConversation(username, true)
                UserDataManager.deleteInviteMessage(username)
                // These plain strings are the only link to the list screens, so their subscribers
                // must compare against exactly these values.
                RxBus.getInstance().post("refresh_message_list")
                RxBus.getInstance().post("refresh_friend_list")
            }
        }
    }

    /**
     * Stores the url given to updateCircleImage so that handleResult can apply that same value
     * after the server answers.
     */
    private class BgImageConsumer(private val bgImage: String?) : Consumer<HttpResult<Any>> {
        @Throws(Exception::class)
        override fun accept(result: HttpResult<Any>) {
            handleResult(result)
        }

        /**
         * The locally saved user's bgImage changes only after the server accepts the new image.
         * This happens before getCircleImageResult is posted, so observers see the saved value.
         */
        private fun handleResult(result: HttpResult<Any>) {
            if (result.isSuccess) {
                val info = UserDataManager.getCurrentUser()
                info.bgImage = bgImage
                UserDataManager.saveUser(info)
            }
        }
    }

    /**
     * Wraps the SDK's addContact call, with a fixed greeting, as an Observable. An exception
     * thrown inside subscribe reaches the subscriber's onError through Observable.create;
     * otherwise a locally built HttpResult is emitted so the HttpSubscriber gets the same wrapper
     * type as from a network call.
     */
    private class AddContactOnSubscribe(private val userName: String?) : ObservableOnSubscribe<HttpResult<Any>> {
        @Throws(Exception::class)
        override fun subscribe(subscriber: ObservableEmitter<HttpResult<Any>>) {
            EMClient.getInstance().contactManager().addContact(userName, "加个好友吧!")
            subscriber.onNext(HttpResult<Any>("success", "0", null, false))
            subscriber.onComplete()
        }
    }

    /**
     * Exists so the anonymous observer in loadInviteMessages can post through the lazily created
     * holder.
     */
    private fun postInviteMessages(list: List<InviteMessageEntity>) {
        getInviteMessages()?.post(list)
    }

    /**
     * imageUrl may be null. It is sent to the server and, on success, saved into the current user
     * exactly as given.
     */
    fun updateCircleImage(imageUrl: String?) {
        ApiManager.instance.getApiService()?.updateCircleImage(imageUrl)
                ?.doOnNext(BgImageConsumer(imageUrl))
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        getCircleImageResult()?.post(t)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }).let { addDisposable(it) }
    }

    fun updateFriendType(friendId: String?, type: Int) {
        ApiManager.instance.getApiService()?.updateFriendType(friendId, type)
                ?.compose(RxSchedulers.transformer())
                ?.subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        // Posts the type argument, so observers receive the value they requested
                        // rather than anything parsed from the response.
                        getFriendTypeResult()?.post(type)
                    }

                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }
                }).let { addDisposable(it) }
    }

    fun loadUserDynamic(userId: String?, issueType: Int?, pageNo: Int) {
        // For example, userId "7", a null issueType and pageNo 2 give
        // "getUserDynamic?userId=7&issueType=null&pageNO=2".
        val key = String.format("getUserDynamic?userId=%1\$s&issueType=%2\$s&pageNO=%3\$s", userId, issueType, pageNo)
        val type = object : TypeToken<HttpResult<MultiPageEntity<DynamicListEntity>>>() {}.type

        // This call also skips RxSchedulers.transformer() and posts to the same dynamicList holder
        // as loadFriendCircle, so one observer receives pages from both feeds.
        HttpClient.request<MultiPageEntity<DynamicListEntity>>(key, type, ApiManager.instance.getApiService()?.getUserData(userId, issueType, pageNo))
                ?.subscribeWith(object : HttpSubscriber<MultiPageEntity<DynamicListEntity>>(pageNo == 1, key) {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: MultiPageEntity<DynamicListEntity>?, isCache: Boolean) {
                        if (t == null) onError("data is empty") else {
                            t.isCache = isCache
                            getDynamicList()?.post(t)
                        }
                    }
                }).let { addDisposable(it) }
    }

    fun likeDynamic(item: DynamicListEntity, position: Int) {
        // item.like chooses the call: true unlikes through recallLike, false likes through
        // likeCircle. item itself is not changed here, so the observer of likeResult must flip the
        // state at the posted position.
        if (item.like) { //取消点赞
            ApiManager.instance.getApiService()?.recallLike(item.circleId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any>() {
                        override fun onSuccess(t: Any?, isCache: Boolean) {
                            getLikeResult()?.post(position)
                        }

                        override fun onError(msg: String?) {
                            stringData.post(msg)
                        }
                    }).let { addDisposable(it) }
        } else { //点赞
            ApiManager.instance.getApiService()?.likeCircle(item.circleId)
                    ?.compose(RxSchedulers.transformer())
                    ?.subscribeWith(object : HttpSubscriber<Any>() {
                        override fun onSuccess(t: Any?, isCache: Boolean) {
                            getLikeResult()?.post(position)
                        }

                        override fun onError(msg: String?) {
                            stringData.post(msg)
                        }
                    }).let { addDisposable(it) }
        }
    }

    /**
     * A stateless singleton source. It emits one sorted copy of the stored invitations and
     * completes, but when UserDataManager.inviteMessages is null it neither emits nor completes.
     */
    private object InviteListOnSubscribe : ObservableOnSubscribe<List<InviteMessageEntity>> {
        @Throws(Exception::class)
        override fun subscribe(subscriber: ObservableEmitter<List<InviteMessageEntity>>) {
            // newest invitations first
            val list = UserDataManager.inviteMessages?.sortedWith(InviteTimeComparator)
            if (list != null) {
                subscriber.onNext(list)
                subscriber.onComplete()
            }
        }

        /**
         * Orders invitations by descending time. For example, times 200 and 100 return -1, so 200
         * comes first, and equal times return 0, so sortedWith, being stable, keeps their stored
         * order.
         */
        private object InviteTimeComparator : Comparator<InviteMessageEntity> {
            override fun compare(first: InviteMessageEntity, second: InviteMessageEntity): Int {
                val firstTime = first.time
                val secondTime = second.time
                return if (firstTime == secondTime) {
                    0
                } else if (firstTime > secondTime) {
                    -1
                } else {
                    1
                }
            }
        }
    }
}
