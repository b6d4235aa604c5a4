/*
 * Runs one chat screen for a single or group conversation, chosen by the chat_type and ease_id
 * arguments. initView reads those arguments and wires the title bar and pull-to-refresh.
 * onEnterAnimationEnd then builds the message list, loads the conversation and sets up the input
 * and extend menus, so the list and conversation stay null until the enter animation has finished.
 * Every outgoing text, voice, image and location message goes through
 * MessageSender.create(chatType, easeId), and picked images and places come back through
 * onActivityResult and onFragmentResult. RxBus events refresh the list or retitle the page, and
 * their subscriptions end in onDestroyView.
 */
package com.valrelio.hh.education.ui.chat

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.LatLng
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.im.MessageSender
import com.valrelio.hh.education.ui.friend.FriendInfoFragment
import com.valrelio.hh.education.widget.chatrow.JoinGroupChatRowProvider
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.controller.EaseUIGroup
import com.hyphenate.easeui.controller.EaseUIUser
import com.hyphenate.easeui.domain.EaseEmojicon
import com.hyphenate.easeui.domain.EaseGroup
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseUserUtils
import com.hyphenate.easeui.widget.EaseChatExtendMenu
import com.hyphenate.easeui.widget.EaseChatInputMenu
import com.hyphenate.easeui.widget.EaseChatMessageList
import com.hyphenate.easeui.widget.EaseVoiceRecorderView
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.widget.MessageDialog
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_chat_home.*

/**
 * 描述：聊天首页
 */
class ChatHomeFragment : MVVMFragment<ChatPresenter>() {
    // Conversation kind, read from chat_type in initView. The value 2 selects the group avatar and
    // the group-detail button, and 1 hides sender nicknames. It is also passed to
    // getConversationType and to every MessageSender call.
    private var chatType = 0
    // Conversation id from ease_id. It is the conversation key and the message target, the
    // group_id handed to the group detail page, and the id compared against renamed groups.
    private var easeId: String? = null
    // Created only in onEnterAnimationEnd, so every use goes through a safe call in case it is
    // still null.
    private var messageList: EaseChatMessageList? = null
    // One listener shared by all extend-menu items; it dispatches on the item id.
    private var extendMenuListener: ExtendMenuClickListener? = null
    // Set by loadConversation; loadMoreMessages pages older messages out of it.
    private var conversation: EMConversation? = null
    // Cleared once a local page returns fewer than 10 messages or the server returns none. While
    // it is false, pull-to-refresh only ends the spinner and shows the no-more toast.
    private var hasMoreMessages = true
    // Builds the presenter through newChatPresenter.
    override fun createPresenter(): ChatPresenter {
        return newChatPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_chat_home
    }

    // Both RxBus subscriptions are keyed to this fragment, so the single removeSubscriptions(this)
    // call in onDestroyView ends both of them.
    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(
            this, RxBus.getInstance().toObservable(String::class.java)
                .compose(RxSchedulers.transformer()).subscribeWith(object : BaseObserver<String>() {
                    override fun consume(action: String) {
                        // Only refresh_message_list is acted on; any other string on the bus is
                        // ignored. loadConversation posts this string itself right after the list
                        // is initialised.
                        when (action) {
                            "refresh_message_list" -> {
                                // 刷新消息列表
                                messageList?.refreshSelectLast()
                            }
                        }
                    }
                })
        )
        RxBus.getInstance().addSubscription(
            this,
            RxBus.getInstance().toObservable(EaseGroup::class.java)
                .compose(RxSchedulers.transformer())
                .subscribeWith(object : BaseObserver<EaseGroup>() {
                    override fun consume(group: EaseGroup) {
                        // Updates the title when the renamed group is the one of this chat.
                        if (group.groupId == easeId) title_bar.setTitle(group.groupName)
                    }
                })
        )
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        //返回
        title_bar.setLeftLayoutClickListener { _: View? ->
            pop()
        }
        // Falls back to 1 when chat_type is absent, which the rest of the screen treats as a
        // non-group chat.
        chatType = arguments.getInt("chat_type", 1)
        easeId = arguments.getString("ease_id")
        // The third right image gets an icon only for group chats, in onEnterAnimationEnd. Its
        // click opens the group detail page with easeId as group_id.
        title_bar.setRightImage3ClickListener { _: View? ->
            val bundle = Bundle()
            bundle.putString("group_id", easeId) //环信群组id
            start(GroupDetailFragment.newInstance(bundle))
        }
        //下拉刷新监听器
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                // Pull-to-refresh pages in older history rather than newer messages, and
                // loadMoreMessages ends the refresh on every path.
                loadMoreMessages()
            }
        })
    }


    // Order matters here: messageList must exist before loadConversation, because loadConversation
    // calls messageList.init and registers its item listener.
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The current title bar title is handed to the avatar and name helpers below.
        val title = title_bar.title
        if (chatType == 2) {
            EaseUIGroup(context, easeId, null, title).showAvatarName()
            title_bar.setRightImage3Resource(R.drawable.ic_title_bar_group_detail)
        } else {
            EaseUIUser(context, easeId, null, title).showUserAvatarName()
        }

        //实例化消息列表
        messageList = EaseChatMessageList(context, lv_chat_message)
        // Sender nicknames are shown for every chat type except 1.
        messageList?.setShowUserNick(chatType != 1)
        //加载会话数据
        loadConversation()
        //设置表情管理器
        input_menu.initEmojGroup()
        input_menu.setChatInputMenuListener(ChatInputListener())
        //设置扩展菜单
        initExtendMenu()
    }

    /**
     * 加载会话数据
     */
    private fun loadConversation() {
        // The third argument true asks the SDK to create the conversation if it does not exist
        // yet, so the chat opens even with no history.
        conversation = EMClient.getInstance().chatManager()
            .getConversation(easeId, EaseCommonUtils.getConversationType(chatType), true)
        // Marks everything read as soon as the chat opens, before the list is built.
        conversation?.markAllMessagesAsRead()
        val msgList = conversation?.allMessages
        val msgCount = msgList?.size ?: 0
        // Tops up a short in-memory list to 10 messages when the store holds more. For example, 4
        // loaded and 30 stored loads 6 older ones before msgList[0]; none loaded loads the newest 10.
        if (msgList != null && msgCount < conversation?.allMsgCount ?: 0 && msgCount < 10) {
            val msgId = msgList.firstOrNull()?.msgId
            conversation?.loadMoreMsgFromDB(msgId, 10 - msgCount)
        }
        // Binds the list to the conversation, using JoinGroupChatRowProvider as the row provider.
        // The post that follows reaches this fragment's own subscriber, which calls
        // refreshSelectLast.
        messageList?.init(conversation, JoinGroupChatRowProvider())
        RxBus.getInstance().post("refresh_message_list")
        //设置消息监听器
        messageList?.setItemClickListener(MessageItemListener())
        //消息列表触摸事件
        lv_chat_message.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //隐藏软键盘和扩展菜单
                hideSoftInput()
                input_menu.hideExtendMenuContainer()
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks after the keyboard and menu are hidden.
                return false
            }
        })
    }

    /**
     * 初始化扩展菜单
     */
    private fun initExtendMenu() {
        extendMenuListener = ExtendMenuClickListener()
        // Titles, icons and ids are matched by index, so the three companion arrays must keep the
        // same length and order. Ids 1 to 3 are what ExtendMenuClickListener switches on.
        for (i in attachMenuTitles.indices) {
            input_menu.registerExtendMenuItem(
                attachMenuTitles[i],
                attachMenuIcons[i],
                attachMenuIds[i],
                extendMenuListener
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 carries a camera capture and request code 3 an album pick. resultCode is
        // not consulted in either branch.
        when (requestCode) {
            2 -> {
                // capture new image
                if (cameraFile != null && cameraFile.exists()) {
                    val filePath = cameraFile.absolutePath
                    Logger.i("相机拍摄图片路径>>>$filePath")
                    MessageSender.create(chatType, easeId)
                        .sendImageMessage(filePath)
                }
            }

            3 -> {
                // A null select_result list sends nothing, and each path in it goes out as a
                // separate image message.
                val paths = data?.getStringArrayListExtra("select_result")
                if (paths != null) {
                    for (path in paths) {
                        Logger.i("从相册选的路径>>>>>>>$path")
                        MessageSender.create(chatType, easeId)
                            .sendImageMessage(path)
                    }
                }
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 matches startForResult from extend item 3. A result without
            // to_location sends nothing, while a missing to_address is passed on as null.
            1 -> {
                // 发送选择的位置
                val toLocation = data?.getParcelable<LatLng>("to_location")
                val toAddress = data?.getString("to_address")
                if (toLocation != null) {
                    MessageSender.create(chatType, easeId)
                        .sendLocationMessage(toLocation.latitude, toLocation.longitude, toAddress)
                }
            }
        }
    }

    /**
     * 处理返回键事件
     */
    override fun onBackPressedSupport(): Boolean {
        // The input menu decides whether back is consumed here, by what its onBackPressed returns.
        return input_menu.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends both RxBus subscriptions that registerEvents added against this fragment.
        RxBus.getInstance().removeSubscriptions(this)
    }

    /**
     * 获取新聊天页面Presenter
     */
    protected fun newChatPresenter(): ChatPresenter {
        return ChatPresenter(context)
    }

    // Forwards input-menu actions to MessageSender; big-expression clicks and text changes do
    // nothing.
    private inner class ChatInputListener : EaseChatInputMenu.ChatInputMenuListener {
        override fun onSendMessage(content: String?) {
            MessageSender.create(chatType, easeId).sendTextMessage(content)
        }

        override fun onBigExpressionClicked(emojicon: EaseEmojicon?) {}
        override fun onSendVoiceMessage(): Boolean {
            // The method returns this flag, which is true only if hasPermission has already run by
            // the time request returns.
            var permitted = false
            XXPermissions.with(mActivity)
                .permission(Permission.RECORD_AUDIO)
                .request(object : OnPermission {
                    override fun hasPermission(granted: List<String>, isAll: Boolean) {
                        Logger.i("录音权限请求成功")
                        permitted = true
                    }

                    // On denial, shows a dialog whose positive button opens the app permission
                    // settings; cancel only closes it.
                    override fun noPermission(denied: List<String>, never: Boolean) {
                        MessageDialog(context)
                            .builder()
                            .setTitle("温馨提示")
                            .setMessage(
                                "此功能需要访问您的麦克风，请准允我们使用此项权限。" +
                                        "可在-设置-应用-" + getString(R.string.app_name) + "-权限进行开启!"
                            )
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton("带我去设置", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    XXPermissions.gotoPermissionSettings(context)
                                }
                            })
                            .show()
                    }
                })
            return permitted
        }

        override fun onPressToSpeakBtnTouch(v: View?, event: MotionEvent?): Boolean {

            // Hands the touch to voice_recorder. When a recording completes, its file path and
            // length go out as a voice message.
            return voice_recorder.onPressToSpeakBtnTouch(
                v,
                event,
                object : EaseVoiceRecorderView.EaseVoiceRecorderCallback {
                    override fun onVoiceRecordComplete(voiceFilePath: String?, voiceTimeLength: Int) {
                        MessageSender.create(
                            chatType,
                            easeId
                        ).sendVoiceMessage(voiceFilePath, voiceTimeLength)
                    }
                }
            )
        }

        override fun onEditTextChange(s: String?) {}
    }

    // Item ids match attachMenuIds: 1 opens the camera after CAMERA permission, 2 opens the album
    // after storage permission, and 3 opens the location picker. Each denial shows the same
    // settings dialog, with wording for that permission.
    private inner class ExtendMenuClickListener : EaseChatExtendMenu.EaseChatExtendMenuItemClickListener {
        override fun onClick(itemId: Int, view: View?) {
            when (itemId) {
                1 -> {
                    XXPermissions.with(mActivity)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                startCamera()
                            }

                            override fun noPermission(denied: List<String>, never: Boolean) {
                                MessageDialog(context)
                                    .builder()
                                    .setTitle("温馨提示")
                                    .setMessage(
                                        "此功能需要访问您的相机，请准允我们使用此项权限。" +
                                                "可在-设置-应用-" + getString(R.string.app_name) + "-权限进行开启!"
                                    )
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setPositiveButton("带我去设置", object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            XXPermissions.gotoPermissionSettings(context)
                                        }
                                    })
                                    .show()
                            }
                        })
                }

                2 -> {
                    XXPermissions.with(mActivity)
                        .permission(Permission.Group.STORAGE)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                startAlbum(6, false)
                            }

                            override fun noPermission(denied: List<String>, never: Boolean) {
                                MessageDialog(context)
                                    .builder()
                                    .setTitle("温馨提示")
                                    .setMessage(
                                        "此功能需要访问您的图片文件，请准允我们使用此项权限。" +
                                                "可在-设置-应用-" + getString(R.string.app_name) + "-权限进行开启!"
                                    )
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setPositiveButton("带我去设置", object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            XXPermissions.gotoPermissionSettings(context)
                                        }
                                    })
                                    .show()
                            }
                        })
                }

                3 -> {
                    val bundle = Bundle()
                    bundle.putInt("type", 2)
                    // Opens the map in type 2 mode under request code 1. onFragmentResult turns
                    // its to_location result into a location message.
                    startForResult(ChatMapFragment.newInstance(bundle), 1)
                }
            }
        }
    }

    // Avatar taps open the friend profile and location bubbles open the map; the other callbacks
    // do nothing.
    private inner class MessageItemListener : EaseChatMessageList.MessageListItemClickListener {
        override fun onUserAvatarClick(userId: String?) {
            val bundle = Bundle()
            // Passes both the user id converted from the ease id and the raw ease id.
            bundle.putString("user_id", EaseUserUtils.easeId2UserId(userId))
            bundle.putString("ease_id", userId)
            start(FriendInfoFragment.newInstance(bundle))
        }

        override fun onUserAvatarLongClick(username: String?) {
        }

        override fun onResendClick(message: EMMessage?) {
        }

        override fun onBubbleClick(message: EMMessage?): Boolean {
            when (message?.type) {
                EMMessage.Type.LOCATION -> {
                    val messageBody = message?.body
                    if (messageBody is EMLocationMessageBody) {
                        val fromLocation = LatLng(messageBody.latitude, messageBody.longitude)
                        val bundle = Bundle()
                        // Type 1 opens the map showing this message's coordinates, unlike type 2,
                        // which is used for picking a place.
                        bundle.putInt("type", 1)
                        bundle.putParcelable("from_location", fromLocation)
                        start(ChatMapFragment.newInstance(bundle))
                    }
                }

                else -> {}
            }
            // Returns true for every message type, including types with no handling.
            return true
        }

        override fun onBubbleLongClick(message: EMMessage?, view: View?) {}
    }

    /**
     * 加载更多消息
     */
    private fun loadMoreMessages() {
        val firstVisible = lv_chat_message.firstVisiblePosition
        // Paging runs only when the first row is visible and more history is believed to exist.
        // Otherwise the refresh ends with the no-more toast.
        if (firstVisible == 0 && hasMoreMessages) {
            try {
                val firstMessage = messageList?.getItem(0)
                val msgId = firstMessage?.msgId
                // The oldest shown message is the cursor, and up to 10 older ones are pulled from
                // the local store.
                val cursorResult = conversation?.loadMoreMsgFromDB(msgId, 10)
                if (cursorResult != null && cursorResult.size > 0) {
                    val size = cursorResult.size
                    Logger.i("从数据库加载了>>>>>>>" + size + "条消息.")
                    // Seeks to the last of the newly loaded rows. For example, 7 loaded seeks to
                    // index 6, and because 7 < 10, hasMoreMessages becomes false.
                    messageList?.refreshSeekTo(size - 1)
                    hasMoreMessages = size >= 10
                } else {
                    // Falls back to the server history only when the local store returned nothing
                    // older than msgId, using the same page size of 10. The request runs on the io
                    // scheduler, off the UI thread, and a failure is shown as a toast.
                    addDisposable(Observable.fromCallable {
                        EMClient.getInstance().chatManager()
                            .fetchHistoryMessages(easeId, EaseCommonUtils.getConversationType(chatType), 10, msgId)
                    }.compose(RxSchedulers.transformer()).subscribe({ historyResult ->
                        val serverResult = historyResult.data
                        // A non-empty server page refreshes the list, and an empty page stops
                        // further paging.
                        if (serverResult != null && serverResult.size > 0) {
                            Logger.i("从服务器历史记录加载了>>>>>>>" + serverResult.size + "条消息.")
                            messageList?.refresh()
                        } else {
                            hasMoreMessages = false
                        }
                    }, { e ->
                        e.printStackTrace()
                        ToastUtils.show(context, e.message)
                    }))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs as soon as the server request is subscribed, not when it completes, so the
                // spinner does not wait for the server.
                pr_layout?.finishRefresh()
            }
        } else {
            pr_layout?.finishRefresh()
            ToastUtils.show(context, "暂无更多消息")
        }
    }

    // Holds three parallel arrays, read by index in initExtendMenu.
    companion object {
        val attachMenuTitles = intArrayOf(
            R.string.attach_take_pic,
            R.string.attach_picture,
            R.string.attach_location
        )
        val attachMenuIcons = intArrayOf(
            R.drawable.ease_chat_take_picture_selector,
            R.drawable.ease_chat_image_selector,
            R.drawable.ease_chat_location_selector
        )
        /**
         * These ids are the values ExtendMenuClickListener.onClick switches on.
         */
        val attachMenuIds = intArrayOf(
            1,
            2,
            3
        )

        /**
         * args should carry chat_type and ease_id, which initView reads.
         */
        fun newInstance(args: Bundle): ChatHomeFragment {
            val fragment = ChatHomeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
