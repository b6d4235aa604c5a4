/*
 * Issues the message and notice API calls and hands their results to observers. List loads build a
 * URL string and a Gson type token and go through HttpClient.request. Clearing and marking read
 * instead compose the raw API call with RxSchedulers.transformer(). Every subscription is passed
 * to addDisposable. Successful results go to a per-kind CallbackHolder that its getter creates
 * lazily, or to objectData for the two commands, and every failure posts its text to the shared
 * stringData. Observers should bind through the getters so that they and the success handlers use
 * the same holder instance.
 */
package com.valrelio.hh.education.ui.message

import android.content.Context
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.model.MsgListEntity
import com.valrelio.hh.education.model.MsgTypeEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.NoticeListEntity

class MessageModel(context: Context) : BasePresenter(context) {

    /**
     * 公告列表
     */
    private var noticeLiveData: CallbackHolder<MultiPageEntity<NoticeListEntity>>? = null

    /**
     * 消息类型列表
     */
    private var messageTypeLiveData: CallbackHolder<List<MsgTypeEntity>>? = null

    /**
     * 消息列表
     */
    private var messageListLiveData: CallbackHolder<MultiPageEntity<MsgListEntity>>? = null

    /**
     * 获取公告列表
     */
    fun loadNoticeList(pageNO: Int) {
        // The same URL string goes to HttpClient.request and to the subscriber; pageNO 2 gives
        // getNoticeList?pageNO=2, so each page yields a distinct string.
        val url = String.format("getNoticeList?pageNO=%1\$s", pageNO)
        val type = NoticeListType().type
        // getApiService() is nullable, so the observable may be null and is passed on to
        // HttpClient.request without a check.
        val observable = ApiManager.instance.getApiService()?.listBulletins(pageNO)

        addDisposable(HttpClient
                .request(url, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<NoticeListEntity>>(pageNO == 1, url) {
                    override fun onSuccess(t: MultiPageEntity<NoticeListEntity>?, isCache: Boolean) {
                        // A null page is turned into the "data is empty" error, so observers of
                        // the notice holder never receive null.
                        if (t == null) {
                            onError("data is empty")
                        } else {
                            getNoticeLiveData()?.post(t)
                        }
                    }

                    override fun onError(errMsg: String) {
                        // stringData is shared by every request in this class, so an observer
                        // cannot tell which call failed.
                        stringData.post(errMsg)
                    }
                }))
    }

    /**
     * 获取消息列表
     */
    fun loadMessageList(messageType: Int, pageNO: Int) {
        // messageType 3 and pageNO 1 give getMessageList?msgType=3&pageNO=1, so both values make
        // the string distinct.
        val url = String.format("getMessageList?msgType=%1\$s&pageNO=%2\$s", messageType, pageNO)
        val type = MessageListType().type
        val observable = ApiManager.instance.getApiService()?.listMessages(messageType, pageNO)

        addDisposable(HttpClient
                .request(url, type, observable)
                .subscribeWith(object : HttpSubscriber<MultiPageEntity<MsgListEntity>>(pageNO == 1, url) {
                    override fun onSuccess(t: MultiPageEntity<MsgListEntity>?, isCache: Boolean) {
                        if (t == null) {
                            onError("data is empty")
                        } else {
                            // Copies the isCache flag into the page for observers.
                            t.isCache = isCache

                            getMessageLiveData()?.post(t)
                        }
                    }

                    override fun onError(errMsg: String) {
                        stringData.post(errMsg)
                    }
                }))
    }

    /**
     * 获取公告列表liveData
     */
    fun getNoticeLiveData(): CallbackHolder<MultiPageEntity<NoticeListEntity>>? {
        // The holder is created on the first call and reused afterwards, so the success handler
        // and whoever bound to it post and listen on one instance.
        if (noticeLiveData == null) {
            noticeLiveData = CallbackHolder()
        }
        return noticeLiveData
    }

    /**
     * 按消息类型发起请求，结果发送到objectData
     */
    fun clearMessages(messageType: Int) {
        // Calls removeMessage for the type. Success posts to objectData, which markAllMessagesRead also
        // uses.
        val disposable = ApiManager.instance.getApiService()?.removeMessage(messageType)?.compose(RxSchedulers.transformer())?.subscribeWith(object : HttpSubscriber<Any>() {

            override fun onSuccess(t: Any?, isCache: Boolean) {
                objectData.post(t)
            }

            override fun onError(errMsg: String) {
                stringData.post(errMsg)
            }
        })
        // Because of the ?. chain the disposable is null when there is no API service, and it is
        // still handed to addDisposable.
        addDisposable(disposable)
    }

    /**
     * 获取消息类型liveData
     */
    fun getMessageTypeLiveData(): CallbackHolder<List<MsgTypeEntity>>? {
        if (messageTypeLiveData == null) {
            messageTypeLiveData = CallbackHolder()
        }
        return messageTypeLiveData
    }

    /**
     * 获取消息列表liveData
     */
    fun getMessageLiveData(): CallbackHolder<MultiPageEntity<MsgListEntity>>? {
        if (messageListLiveData == null) {
            messageListLiveData = CallbackHolder()
        }
        return messageListLiveData
    }

    /**
     * 获取消息类型列表
     */
    fun loadMessageTypes() {
        val url: String = "getMessageTypeList"
        val type = MessageTypeListType().type
        val observable = ApiManager.instance.getApiService()?.getMessageTypes()

        addDisposable(HttpClient
                .request(url, type, observable)
                .subscribeWith(object : HttpSubscriber<List<MsgTypeEntity>>(true, url) {

                    // t is declared non-null here, so unlike the paged loads there is no empty
                    // check before posting.
                    override fun onSuccess(t: List<MsgTypeEntity>, isCache: Boolean) {
                        getMessageTypeLiveData()?.post(t)
                    }

                    override fun onError(errMsg: String) {
                        stringData.post(errMsg)
                    }
                }))
    }

    /**
     * 标记所有消息为已读
     */
    fun markAllMessagesRead() {
        // Works the same way as clearMessages: the raw call is scheduled by
        // RxSchedulers.transformer() rather than HttpClient.request, and success lands on
        // objectData, so an observer there cannot tell the two commands apart.
        addDisposable(ApiManager.instance.getApiService()?.markAllMessagesRead()?.compose(RxSchedulers.transformer())?.subscribeWith(object : HttpSubscriber<Any>() {

            override fun onSuccess(t: Any?, isCache: Boolean) {
                objectData.post(t)
            }

            override fun onError(errMsg: String) {
                stringData.post(errMsg)
            }
        }))
    }
}
