/*
 * Drives the chat and group screens. Each public action builds an RxJava Observable, mostly from
 * the small ObservableOnSubscribe classes in this package, and runs it through
 * RxSchedulers.transformer(). The outcome then goes to a CallbackHolder or to the inherited
 * stringData and objectData. Failures always land on stringData. Results of adding members,
 * leaving, dismissing and deleting go to objectData. Every other action posts to its own holder,
 * which its getter creates on first use. Work inside an emitter starts only when the chain is
 * subscribed at its end, and only loadFriendList registers its Disposable.
 */
package com.valrelio.hh.education.ui.chat

import android.content.Context
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.ContactPickAdapter
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.CallbackHolder
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.http.HttpClient
import com.valrelio.hh.education.model.FriendListEntity
import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMGroup
import com.hyphenate.chat.EMGroupManager
import com.hyphenate.chat.EMGroupOptions
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ChatPresenter(context: Context) : BasePresenter(context) {
    /**
     * Result channels, one per kind of load. Each stays null until its getter first asks for it,
     * and the load methods reach them only through those getters.
     */
    private var loadedGroup: CallbackHolder<EMGroup>? = null
    private var groups: CallbackHolder<List<EMGroup>>? = null
    private var renamedGroupName: CallbackHolder<String>? = null
    private var createdGroup: CallbackHolder<EMGroup>? = null
    private var memberIds: CallbackHolder<ArrayList<String>>? = null
    private var friends: CallbackHolder<ArrayList<FriendListEntity>>? = null
    private var conversations: CallbackHolder<ArrayList<EMConversation>>? = null

    /**
     * Forwards to the selectedIds extension, so adding members and creating a group pick contacts
     * by the same rule.
     */
    private fun collectSelectedIds(
        adapter: ContactPickAdapter?,
        excludeIds: ArrayList<String>?
    ): ArrayList<String> = adapter.selectedIds(excludeIds)

    /**
     * Walks the adapter's check flags by position and keeps the easeId of each flagged
     * item not in excludeIds. A null adapter gives an empty list, null items are skipped, and a
     * missing easeId becomes "".
     */
    private fun ContactPickAdapter?.selectedIds(excludeIds: List<String>?): ArrayList<String> {
        // Example: flags [true, false, true] over items with easeIds "a", "b" and null, with
        // excludeIds ["a"], give [""]. Index 0 is excluded, index 1 is unchecked, and index 2 is
        // checked with its null id turned into "". The loop length comes from the flags, not from
        // the number of items.
        val checkedFlags = this?.getCheckedFlags()
        return ArrayList<String>().also { ids ->
            for (index in 0 until (checkedFlags?.size ?: 0)) {
                val friend = this?.getItem(index) ?: continue
                val id = friend.easeId ?: ""
                if (checkedFlags != null && checkedFlags[index] && excludeIds?.contains(id) != true) {
                    ids.add(id)
                }
            }
        }
    }

    /**
     * Adds the checked contacts, minus excludeIds, to groupId through the SDK group manager,
     * inside the emitter.
     */
    fun addMembers(adapter: ContactPickAdapter?, groupId: String?, excludeIds: ArrayList<String>?) {
        fun onAddMembersSelected(it: ObservableEmitter<HttpResult<String>>) {
            val ids = collectSelectedIds(adapter, excludeIds)
            // An empty selection emits a result with code "-1" and makes no SDK call, so nothing
            // is sent to the server.
            if (ids.isEmpty()) {
                it.onNext(HttpResult("请选择联系人", "-1", null, false))
                return
            }
            EMClient.getInstance().groupManager().addUsersToGroup(groupId, ids.toTypedArray())
            it.onNext(HttpResult("添加群成员成功", "0", null, false))
            it.onComplete()
        }
        Observable.create<HttpResult<String>> { onAddMembersSelected(it) }
            .compose(RxSchedulers.transformer())
            .subscribeWith(object : HttpSubscriber<String>() {
                override fun onError(msg: String?) {
                    stringData.post(msg)
                }

                override fun onSuccess(t: String?, isCache: Boolean) {
                    objectData.post(t)
                }
            })
    }

    /**
     * Leaves the group via LeaveGroup. The result goes to objectData and a failure to stringData.
     */
    fun leaveGroup(groupId: String?) {
        Observable.create(LeaveGroup(groupId))
                .compose(RxSchedulers.transformer())
            .subscribeWith(object : HttpSubscriber<Any>() {
                override fun onError(msg: String?) {
                    stringData.post(msg)
                }

                override fun onSuccess(t: Any?, isCache: Boolean) {
                    objectData.post(t)
                }
            })
    }

    /**
     * Destroys the group via DismissGroup and reports the same way as leaveGroup.
     */
    fun dismissGroup(groupId: String?) {
        Observable.create(DismissGroup(groupId))
                .compose(RxSchedulers.transformer())
                .subscribeWith(object : HttpSubscriber<Any>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: Any?, isCache: Boolean) {
                        objectData.post(t)
                    }
                })
    }

    /**
     * RenameGroup renames on the server. RenameGroupConsumer then runs in doOnNext, ahead of the
     * transformer, to update the local group cache and broadcast the change. Only after that does
     * onSuccess post to getRenamedGroupName().
     */
    fun renameGroup(groupId: String?, groupName: String) {
        Observable.create(RenameGroup(groupId, groupName))
                .doOnNext(RenameGroupConsumer(groupId, groupName))
                .compose(RxSchedulers.transformer())
                .subscribeWith(object : HttpSubscriber<String>() {
                    override fun onError(msg: String?) {
                        stringData.post(msg)
                    }

                    override fun onSuccess(t: String?, isCache: Boolean) {
                        getRenamedGroupName()?.post(t)
                    }
                })
    }

    fun createGroup(adapter: ContactPickAdapter?) {
        fun onCreateGroupSelected(it: ObservableEmitter<HttpResult<EMGroup>>) {
            val ids = collectSelectedIds(adapter, null)
            if (ids.isEmpty()) {
                it.onNext(HttpResult("请选择联系人", "-1", null, false))
                return
            }
            // The current user is appended after the empty check, so picking nobody is still
            // rejected. A null easeId is added as "".
            ids.add(UserDataManager.getEaseId().orEmpty())
            // Allows up to 500 members, lets invitees join without confirming and lets members
            // invite others. extField carries the formatted creation time.
            val option = EMGroupOptions().apply {
                maxUsers = 500
                inviteNeedConfirm = false
                style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite
                extField = DateTimeUtil.formatDateTime(System.currentTimeMillis())
            }
            val group = EMClient.getInstance().groupManager().createGroup("教育学习群", "一起来学习吧",
                ids.toTypedArray(), "这个群不错，快来加入吧!", option)
            it.onNext(HttpResult("创建群成功", "0", group, false))
            it.onComplete()
        }

        Observable.create<HttpResult<EMGroup>> { onCreateGroupSelected(it) }
            .compose(RxSchedulers.transformer())
            .subscribeWith(object : HttpSubscriber<EMGroup>() {
                override fun onError(msg: String?) {
                    stringData.post(msg)
                }


                // A null group is routed to onError, so the caller sees "group is empty" on
                // stringData instead of a null on getCreatedGroup().
                override fun onSuccess(t: EMGroup?, isCache: Boolean) {
                    if (t != null) {
                        getCreatedGroup()?.post(t)
                    } else {
                        onError("group is empty")
                    }

                }
            })
    }

    /**
     * Loads page pageNum, of pageSize groups, of the groups the user has joined, via
     * JoinedGroupsFetcher, and posts the list to getGroups().
     */
    fun loadJoinedGroups(pageNum: Int, pageSize: Int) {
        Observable.create(JoinedGroupsFetcher(pageNum, pageSize))
            .compose(RxSchedulers.transformer())
            .subscribeWith(object : HttpSubscriber<List<EMGroup>>() {
                override fun onError(msg: String?) {
                    stringData.post(msg)
                }

                override fun onSuccess(t: List<EMGroup>?, isCache: Boolean) {
                    getGroups()?.post(t)
                }
            })
    }

    /**
     * Example: friendType 2 gives the url "getFriendList?friendType=2". That url, together with
     * FriendListTypeToken's type and the API observable, is handed to HttpClient.request and to
     * the subscriber.
     */
    fun loadFriendList(friendType: Int) {
        val url = String.format("getFriendList?friendType=%1\$s", friendType)
        val type = FriendListTypeToken().type

        val observable = ApiManager.instance.getApiService()?.listFriends(friendType)

        // SortFriendsConsumer sorts the list in place in doOnNext, ahead of the transformer, so
        // onSuccess posts a list that is already sorted.
        val disposable = HttpClient.request<ArrayList<FriendListEntity>>(url, type,
            observable
        ).doOnNext(SortFriendsConsumer)
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<ArrayList<FriendListEntity>>(true, url) {

                override fun onError(msg: String?) {
                    stringData.post(msg)
                }

                override fun onSuccess(t: ArrayList<FriendListEntity>?, isCache: Boolean) {
                    getFriends()?.post(t)
                }
            })
        // Only this load registers its Disposable with addDisposable. The other chains in this
        // class are not tracked.
        addDisposable(disposable)
    }

    /**
     * Posts the owner id followed by the paged member ids from FetchGroupMembers. safeSubscribe
     * wraps the Observer so that an exception thrown in its callbacks goes to onError. The
     * Disposable passed to onSubscribe is dropped, so this load can't be cancelled.
     */
    fun loadGroupMembers(groupId: String?, owner: String?) {
        Observable.create(FetchGroupMembers(owner, groupId)).compose(RxSchedulers.transformer()).safeSubscribe(object : Observer<ArrayList<String>> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onError(e: Throwable) {
                // Only the Throwable's message is posted, and it may be null.
                stringData.post(e?.message)
            }

            override fun onComplete() {

            }

            override fun onNext(t: ArrayList<String>) {
                getGroupMembers()?.post(t)
            }
        });

    }

    /**
     * Reads the group from the server via FetchGroup and posts it to getLoadedGroup(). Error
     * handling matches loadGroupMembers.
     */
    fun loadGroup(groupId: String?) {
        Observable.create(FetchGroup(groupId)).compose(RxSchedulers.transformer()).safeSubscribe(object : Observer<EMGroup> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onError(e: Throwable) {
                stringData.post(e?.message)
            }

            override fun onComplete() {

            }

            override fun onNext(t: EMGroup) {
                getLoadedGroup()?.post(t)
            }
        })
    }


    /**
     * Posts the conversations that hold messages, newest last message first, to
     * getConversations().
     */
    fun loadConversations() {
        Observable.create(LoadConversations).compose(RxSchedulers.transformer()).safeSubscribe(object : Observer<ArrayList<EMConversation>> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onError(e: Throwable) {
                stringData.post(e?.message)
            }

            override fun onComplete() {
            }

            override fun onNext(t: ArrayList<EMConversation>) {
                getConversations()?.post(t)
            }
        });

    }

    /**
     * Deletes the conversation via DeleteConversation. The result goes to objectData and a failure
     * to stringData.
     */
    fun deleteConversation(conversationId: String) {

        Observable.create(DeleteConversation(conversationId)).compose(RxSchedulers.transformer()).subscribeWith(object : HttpSubscriber<Any>() {
            override fun onSuccess(t: Any?, isCache: Boolean) {
                objectData.post(t)
            }

            override fun onError(msg: String?) {
                stringData.post(msg)
            }
        });

    }

    /**
     * Each getter creates its holder on the first call and returns that same instance afterwards,
     * so observers attached before a load receive its result.
     */
    fun getConversations(): CallbackHolder<ArrayList<EMConversation>>? {
        if(conversations == null)
            conversations = CallbackHolder()

        return conversations
    }

    fun getGroupMembers(): CallbackHolder<ArrayList<String>>? {
        if(memberIds == null)
            memberIds = CallbackHolder()

        return memberIds
    }

    fun getFriends(): CallbackHolder<ArrayList<FriendListEntity>>? {
        if(friends == null)
            friends = CallbackHolder()
        return friends
    }

    fun getLoadedGroup(): CallbackHolder<EMGroup>? {
        if(loadedGroup == null)
            loadedGroup = CallbackHolder<EMGroup>()

        return loadedGroup
    }

    fun getRenamedGroupName(): CallbackHolder<String>? {
        if(renamedGroupName == null)
            renamedGroupName = CallbackHolder<String>()

        return renamedGroupName
    }

    fun getGroups(): CallbackHolder<List<EMGroup>>? {
        if(groups == null)
            groups = CallbackHolder<List<EMGroup>>()
        return groups
    }

    fun getCreatedGroup(): CallbackHolder<EMGroup>? {
        if(createdGroup == null)
            createdGroup = CallbackHolder<EMGroup>()

        return createdGroup
    }

}
