/*
 * Sets up the Hyphenate/EaseUI chat SDK for the app and connects it to the app's own data and
 * events. init builds the SDK options. Only if EaseUI accepts them does it store the EaseUI
 * handle, install the profile, settings, emojicon and notification providers, and register the
 * connection, contact, group and message listeners. User and group profiles are served from the
 * local database. They are refetched when missing or at least ten minutes old, then put in the
 * EaseUI in-memory maps. The listeners report changes to the rest of the app by posting string
 * events on RxBus and by storing invite messages through UserDataManager.
 */
package com.valrelio.hh.education.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.valrelio.hh.education.EduApplication;
import com.valrelio.hh.education.UserDataManager;
import com.valrelio.hh.education.api.ApiManager;
import com.valrelio.hh.education.api.ApiService;
import com.valrelio.hh.education.api.HttpSubscriber;
import com.valrelio.hh.education.base.RxBus;
import com.valrelio.hh.education.model.HttpResult;
import com.valrelio.hh.education.model.InviteMessageEntity;
import com.valrelio.hh.education.model.UserInfoEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseGroupUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.push.EMPushConfig;
import com.renvafen.utils.ActivityUtil;
import com.renvafen.utils.GsonUtil;
import com.renvafen.utils.Logger;
import com.renvafen.utils.StringUtils;

import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * Holds the EaseUI setup for the app. Profile, settings and notification providers and the SDK
 * listeners are all registered from init.
 */
public class ImManager {
    /**
     * Assigned only after a successful init. The notification provider and the message listener
     * read it, and both are installed after it is set.
     */
    private EaseUI easeUI;
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static ImManager instance = null;

    /**
     * Makes registerContactAndGroupListeners a no-op after its first run, so the group and contact
     * listeners are attached at most once per instance, even if init runs again.
     */
    private boolean listenersRegistered;

    /**
     * 获取单例对象
     */
    public static ImManager getInstance() {
        // The lock is taken on every call, not only the first, so concurrent first calls still end
        // up sharing one instance.
        synchronized (ImManager.class) {
            if (instance == null) instance = new ImManager();
        }
        return instance;
    }

    /**
     * If EaseUI.init returns false, nothing else happens: debug mode is not set, easeUI stays
     * null, and no providers or listeners are registered. On each successful call the connection
     * and message listeners are added again. Only the contact and group listeners are guarded by
     * listenersRegistered.
     */
    public void init(Context context, boolean isDebug) {
        EMOptions options = buildOptions(context);
        // 初始化
        boolean initOk = EaseUI.getInstance().init(context, options);
        if (initOk) {
            EMClient.getInstance().setDebugMode(isDebug);
            easeUI = EaseUI.getInstance();
            // Must come after easeUI is assigned on the line above, because setupProviders calls
            // setters on it.
            setupProviders(context);
            // Also registers the contact, group and message listeners, in that order, after the
            // connection listener.
            registerConnectionListener();
        }
    }

    /**
     * These options take effect only when init passes them to EaseUI.init.
     */
    private EMOptions buildOptions(Context context) {
        Logger.i("初始化环信相关设置...");
        EMOptions options = new EMOptions();
        options.setAcceptInvitationAlways(false);          // 不需要自动同意好友请求
        options.setRequireAck(true);                       // 需要发送已读消息
        options.setRequireDeliveryAck(false);              // 不需要发送送达消息
        options.setAppKey("YOUR_APP_KEY"); // 设置AppKey
        options.setDeleteMessagesAsExitGroup(true);        // 退出群组时删除消息
        options.setAutoAcceptGroupInvitation(true);         // 被邀请自动接受入群
        // 推送
        EMPushConfig.Builder builder = new EMPushConfig.Builder(context);
        // Each vendor channel gets its own id, key or secret arguments here, except Vivo and
        // Huawei, which take none in this builder chain.
        builder.enableVivoPush()
                .enableMeiZuPush("YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY")
                .enableMiPush("YOUR_MI_APP_ID", "YOUR_MI_APP_KEY")
                .enableOppoPush("YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")
                .enableHWPush();
        options.setPushConfig(builder.build());
        return options;
    }

    /**
     * Wraps the caller's callback so each SDK callback is forwarded only when callback is
     * non-null, which makes a null callback allowed. unbindDeviceToken is passed to the SDK
     * unchanged.
     */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {

            @Override
            public void onSuccess() {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null)
                    callback.onProgress(progress, status);
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null)
                    callback.onError(code, error);
            }
        });
    }

    public boolean isLoggedInBefore() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    /**
     * Uses the database row when it is younger than 600000 ms (ten minutes). Otherwise it asks the
     * server. Example: a row saved 9 minutes ago is returned as is, while one saved 11 minutes ago
     * is refetched. Whatever comes back, from the database, the server or a fallback, is added to
     * the EaseUI user map before returning.
     */
    private EaseUser loadUser(String easeId) {
        Logger.d("根据环信id获取用户信息>>>" + easeId);
        EaseUser user = EaseDao.findUser(easeId);
        if (user == null) {
            user = fetchUserFromServer(easeId, null);
        } else if (System.currentTimeMillis() - user.getUpdateTime() >= 600000L) {
            user = fetchUserFromServer(easeId, user);
        }

        EaseUserUtils.addToUserMap(user); // 缓存
        return user;
    }

    private void setupProviders(Context context) {
        // EaseUI calls this with an ease id. Each call goes through loadUser, including its
        // database read and any server request.
        easeUI.setUserProfileProvider(new EaseUI.EaseUserProfileProvider() {
            @Override
            public EaseUser getUser(String easeId) {
                return loadUser(easeId);
            }
        });

        easeUI.setGroupProfileProvider(new EaseUI.EaseGroupProfileProvider() {
            @Override
            public EaseGroup getGroup(String groupId) {
                return loadGroup(groupId);
            }
        });

        // All four settings are fixed at true whatever the message, so every message is allowed to
        // vibrate, sound and notify, and the speaker setting is on.
        easeUI.setSettingsProvider(new EaseUI.EaseSettingsProvider() {

            @Override
            public boolean isMsgVibrateAllowed(EMMessage message) {
                return true;
            }

            @Override
            public boolean isMsgSoundAllowed(EMMessage message) {
                return true;
            }

            @Override
            public boolean isMsgNotifyAllowed(EMMessage message) {
                return true;
            }

            @Override
            public boolean isSpeakerOpened() {
                return true;
            }
        });

        // Both lookups return null, so no custom emojicon info and no text-to-emojicon mapping are
        // supplied.
        easeUI.setEmojiconInfoProvider(new EaseUI.EaseEmojiconInfoProvider() {

            @Override
            public EaseEmojicon getEmojiconInfo(String emojiconIdentityCode) {
                return null;
            }

            @Override
            public Map<String, Object> getTextEmojiconMapping() {
                return null;
            }
        });

        easeUI.setNotificationInfoProvider(new EaseUI.EaseNotificationInfoProvider() {

            @Override
            public String getTitle(EMMessage message) {
                // The title is the user name that EaseUserUtils finds for the message's sender id.
                return EaseUserUtils.getUserInfo(message.getFrom()).getUserName();
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return 0;
            }

            @Override
            public String getContentText(EMMessage message, int fromUsersNum, int messageNum) {
                // context is the one passed to init, captured by this anonymous class. The digest
                // is built from the message by EaseCommonUtils.
                String ticker = EaseCommonUtils.getMessageDigest(message, context);
                if (message.getType() == EMMessage.Type.TXT) {
                    // For text messages, any bracketed token of 2 or 3 characters is replaced with
                    // [表情]. Example: the digest hi[abc] becomes hi[表情], while [a] and [abcd] are
                    // left unchanged.
                    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                // Prefixes the message count. With messageNum 5, the digest hi[表情] becomes
                // [5条]hi[表情]. fromUsersNum is not used.
                return "[" + messageNum + "条]" + ticker;
            }

            @Override
            public String getTicker(EMMessage message) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // The launch intent targets MainActivity whatever the message, with no extras
                // identifying the conversation.
                return new Intent(context, MainActivity.class);
            }
        });
    }

    /**
     * The request runs on the calling thread (no scheduler is given), so the returned EaseUser is
     * filled from the answer, or on failure from oldUser or a placeholder. If there is no
     * ApiService, it stays empty.
     */
    @SuppressLint("CheckResult")
    private EaseUser fetchUserFromServer(final String easeId, final EaseUser oldUser) {
        Logger.d("从服务器获取环信用户信息>>>>" + easeId);
        // Created up front and final so the Rx callbacks below can fill it in place. This same
        // object is what the method returns.
        final EaseUser easeUser = new EaseUser();
        ApiService api = ApiManager.instance.getApiService();
        // Without an ApiService no request is made, and the new user is returned with none of its
        // fields set here.
        if (api != null) {
            api.findUserByHuanxinId(easeId)
                    .doOnNext(new Consumer<HttpResult<UserInfoEntity>>() {
                        @Override
                        public void accept(HttpResult<UserInfoEntity> result) throws Exception {
                            UserInfoEntity data = result.getData();
                            if (data != null) {
                                // The fresh timestamp restarts the ten-minute window that loadUser
                                // checks, so the next loadUser within ten minutes uses the saved
                                // row.
                                easeUser.setUpdateTime(System.currentTimeMillis());
                                easeUser.setHeadImage(data.getHeadImage());
                                easeUser.setUserName(data.getUserName());
                                easeUser.setPhone(data.getPhone());
                                easeUser.setEaseId(easeId);
                                easeUser.setUserId(data.getUserId());
                                EaseDao.saveUser(easeUser);
                            }
                        }
                    })
                    .subscribeWith(new HttpSubscriber<UserInfoEntity>() {
                        @Override
                        public void onSuccess(UserInfoEntity data, boolean isCache) {
                            Logger.d("根据环信id获取信息成功>>>" + GsonUtil.getGson().toJson(data));
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.e("根据环信id获取信息失败>>>" + msg);
                            // Neither fallback sets updateTime or saves anything, so the database
                            // keeps what it had and a later loadUser goes to the server again.
                            if (oldUser == null) {
                                // With no earlier copy, the user gets the placeholder name 用户 and
                                // a user id derived from the ease id by EaseUserUtils.
                                easeUser.setUserName("用户");
                                easeUser.setEaseId(easeId);
                                easeUser.setUserId(EaseUserUtils.easeId2UserId(easeId));
                            } else { //使用旧用户填充
                                easeUser.setHeadImage(oldUser.getHeadImage());
                                easeUser.setUserName(oldUser.getUserName());
                                easeUser.setPhone(oldUser.getPhone());
                                easeUser.setEaseId(easeId);
                                easeUser.setUserId(oldUser.getUserId());
                            }
                        }
                    });
        }
        return easeUser;
    }

    /**
     * Goes to the server when no row exists or the row's updateTime is at least 600000 ms (ten
     * minutes) in the past. The age check is applied to whichever group the first step produced,
     * and the result is added to the EaseUI group map.
     */
    private EaseGroup loadGroup(String groupId) {
        Logger.d("根据群id获取群信息>>>" + groupId);
        EaseGroup group = EaseDao.findGroup(groupId);
        if (group == null) {
            group = fetchGroupFromServer(groupId);
        }
        if (System.currentTimeMillis() - group.getUpdateTime() >= 600000L) {
            group = fetchGroupFromServer(groupId);
        }

        EaseGroupUtils.addToGroupMap(group); // 缓存
        return group;
    }

    /**
     * getGroupFromServer returns the group directly or throws, so it runs on the calling thread.
     * On success it stamps the time, copies the id and name, and saves the row. On
     * HyphenateException only the requested id is set and nothing is saved.
     */
    private EaseGroup fetchGroupFromServer(String groupId) {
        Logger.d("从服务器获取环信群组信息>>>>" + groupId);
        EaseGroup easeGroup = new EaseGroup();
        try {
            EMGroup emGroup = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
            easeGroup.setUpdateTime(System.currentTimeMillis());
            easeGroup.setGroupId(emGroup.getGroupId());
            easeGroup.setGroupName(emGroup.getGroupName());
            EaseDao.saveGroup(easeGroup);
        } catch (HyphenateException e) {
            e.printStackTrace();
            easeGroup.setGroupId(groupId);
        }
        return easeGroup;
    }

    /**
     * 连接监听器
     */
    private void registerConnectionListener() {
        // 连接监听
        EMConnectionListener connectionListener = new EMConnectionListener() {
            @Override
            public void onConnected() {
                // Each load runs on every connect until it succeeds once. A failure leaves its
                // flag false, so the next onConnected tries again.
                if (!contactsLoaded) {
                    loadContactsFromServer();
                }
                if (!groupsLoaded) {
                    loadGroupsFromServer();
                }
            }

            @Override
            public void onDisconnected(final int error) {
                Logger.i("环信用户连接状态监听 " + error);
                // Only 206 does more than log: it posts user_logout on RxBus. 207, 305, 2 and
                // every other code are only logged.
                switch (error) {
                    case 207: {
                        Logger.e("连接状态>>>>>>>>>>账号被移除");
                        break;
                    }
                    case 206: {
                        Logger.e("连接状态>>>>>>>>账号在其他设备登录");
                        RxBus.getInstance().post("user_logout");
                        break;
                    }
                    case 305: {
                        Logger.e("连接状态>>>>>>>>>无法连接到聊天服务器");
                        break;
                    }
                    case 2: {
                        Logger.e("连接状态>>>>>>>>网络错误");
                        break;
                    }
                    default:
                        break;
                }

            }
        };
        // Added on every call, unlike the contact and group listeners registered next, which are
        // guarded by listenersRegistered.
        EMClient.getInstance().addConnectionListener(connectionListener);
        registerContactAndGroupListeners();
        registerMessageListener();
    }

    /**
     * Record whether the contact list and the joined-group list have been fetched successfully.
     * Only loadContactsFromServer and loadGroupsFromServer set them, and onConnected reads them.
     */
    private boolean contactsLoaded;
    private boolean groupsLoaded;

    /**
     * The list returned by getAllContactsFromServer is not kept here. Only whether the call
     * succeeded is stored in contactsLoaded.
     */
    private void loadContactsFromServer() {
        try {
            EMClient.getInstance().contactManager().getAllContactsFromServer();
            contactsLoaded = true;
        } catch (HyphenateException e) {
            e.printStackTrace();
            contactsLoaded = false;
        }
    }

    /**
     * Same pattern for joined groups: the returned list is not kept, and only the outcome is
     * stored in groupsLoaded.
     */
    private void loadGroupsFromServer() {
        try {
            EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
            groupsLoaded = true;
        } catch (HyphenateException e) {
            e.printStackTrace();
            groupsLoaded = false;
        }
    }

    private void registerContactAndGroupListeners() {
        // Repeated calls return here, so each of the two listeners is attached once per instance.
        if (listenersRegistered) {
            return;
        }
        EMClient.getInstance().groupManager().addGroupChangeListener(new GroupListener());
        EMClient.getInstance().contactManager().setContactListener(new ContactListener());
        listenersRegistered = true;
    }

    private void registerMessageListener() {
        EMMessageListener messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // The refresh event is posted for every received batch, in the foreground or not.
                // Notifications follow only when the app is in the background.
                RxBus.getInstance().post("refresh_message_list");
                // If the application instance is null, the app counts as foreground and no
                // notification is raised.
                boolean isBackground = false;
                EduApplication app = EduApplication.Companion.getInstance();
                if (app != null) {
                    isBackground = ActivityUtil.isBackground();
                }
                if (isBackground) {
                    for (EMMessage message : messages) {
                        // easeUI is non-null here because this listener is registered only after
                        // init has assigned it.
                        easeUI.getNotifier().onNewMsg(message);
                    }
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }

            @Override
            public void onMessageRecalled(List<EMMessage> messages) {
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    //联系人监听
    private class ContactListener implements EMContactListener {
        /**
         * The added contact's profile comes from loadUser, which may use the database, the server
         * or a fallback. The invite entry is built from whatever loadUser returns, with an empty
         * reason and the code 3, then both the invite and friend lists are told to refresh.
         */
        @Override
        public void onContactAdded(String easeId) {
            // 保存增加的联系人
            Logger.d("联系人已添加>>>>>>>" + easeId);
            EaseUser easeUser = loadUser(easeId);
            InviteMessageEntity msg = new InviteMessageEntity(
                    easeUser.getEaseId(),
                    easeUser.getUserId(),
                    easeUser.getUpdateTime(),
                    "",
                    3,
                    easeUser.getUserName(),
                    easeUser.getHeadImage(),
                    easeUser.getPhone(),
                    false);
            UserDataManager.INSTANCE.saveInviteMessage(msg);
            RxBus.getInstance().post("refresh_invite_message");
            RxBus.getInstance().post("refresh_friend_list");
        }

        @Override
        public void onContactDeleted(final String easeId) {
            // 好友关系解除，被对方删除
            Logger.d("对方从联系人列表将你删除>>>>>>>>" + easeId);
            // Removes the conversation with the contact who deleted you and their stored invite
            // entry, then asks the message and friend lists to refresh.
            EMClient.getInstance().chatManager().deleteConversation(easeId, true);
            UserDataManager.INSTANCE.deleteInviteMessage(easeId);
            RxBus.getInstance().post("refresh_message_list");
            RxBus.getInstance().post("refresh_friend_list");
        }

        @Override
        public void onContactInvited(String easeId, String reason) {
            // 邀请加好友
            Logger.d(easeId + "请求加你为好友\n验证信息>>>" + reason);
            // Works like onContactAdded, except that the entry keeps the sender's reason, uses the
            // code 2, and posts only refresh_invite_message, not refresh_friend_list.
            EaseUser easeUser = loadUser(easeId);
            InviteMessageEntity msg = new InviteMessageEntity(
                    easeUser.getEaseId(),
                    easeUser.getUserId(),
                    easeUser.getUpdateTime(),
                    reason,
                    2,
                    easeUser.getUserName(),
                    easeUser.getHeadImage(),
                    easeUser.getPhone(),
                    false);
            UserDataManager.INSTANCE.saveInviteMessage(msg);
            RxBus.getInstance().post("refresh_invite_message");
        }

        /**
         * Acceptance and refusal of your own requests are only logged; no stored data or events
         * change.
         */
        @Override
        public void onFriendRequestAccepted(String easeId) {
            // 好友同意请求
            Logger.d(easeId + ">>>对方同意了你的好友请求");
        }

        @Override
        public void onFriendRequestDeclined(String easeId) {
            // 好友拒绝请求
            Logger.i(easeId + ">>>对方拒绝了你的好友请求");
        }
    }

    // 群监听
    private class GroupListener implements EMGroupChangeListener {
        /**
         * Every group callback except onMemberJoined and onMemberExited has an empty body, so
         * those group events have no effect here.
         */
        @Override
        public void onInvitationReceived(String groupid, String groupName, String inviter, String reason) {

        }

        @Override
        public void onInvitationAccepted(String groupId, String inviter, String reason) {

        }

        @Override
        public void onInvitationDeclined(String groupId, String invitee, String reason) {

        }

        @Override
        public void onUserRemoved(String groupId, String groupName) {
        }

        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            // 群组被解散
        }

        @Override
        public void onRequestToJoinReceived(String groupId, String groupname, String applyer, String reason) {

        }

        @Override
        public void onRequestToJoinAccepted(String groupId, String groupname, String accepter) {
        }

        @Override
        public void onRequestToJoinDeclined(String groupId, String groupname, String decliner, String reason) {

        }

        @Override
        public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
            // 被邀请自动接受入群

        }

        @Override
        public void onMuteListAdded(String groupId, final List<String> mutes, final long muteExpire) {

        }

        @Override
        public void onMuteListRemoved(String groupId, final List<String> mutes) {

        }

        @Override
        public void onAdminAdded(String groupId, String administrator) {
        }

        @Override
        public void onAdminRemoved(String groupId, String administrator) {
        }

        @Override
        public void onAnnouncementChanged(String groupId, String announcement) {
        }

        @Override
        public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {
        }

        @Override
        public void onSharedFileDeleted(String groupId, String fileId) {
        }

        @Override
        public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {
        }

        /**
         * Posts group_member_change for any joiner. It also sends a notice into the group chat,
         * but only when the current user owns the group.
         */
        @Override
        public void onMemberJoined(String groupId, String member) {
            Logger.d("群组加入新成员通知groupId>>>" + groupId + "\nmember>>" + member);
            RxBus.getInstance().post("group_member_change");

            //其它人加入群聊 群主 发送一条消息
            EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
            String easeUserId = EMClient.getInstance().getCurrentUser();
            // A null group skips the notice, as does a current user who is not the owner.
            if (null != group && StringUtils.isSameText(group.getOwner(), easeUserId)) {
                Map<String, Object> ext = new ArrayMap<>();
                // Attached as a Boolean value, which sendTextMessageWithAttributes copies as a
                // boolean attribute.
                ext.put("em_join_group_message", true);
                EaseUser easeUser = loadUser(member);
                // create(2, groupId) points the shared MessageSender at this group as a group chat
                // before sending. The text is the joiner's user name, taken from loadUser,
                // followed by ：加入了群聊.
                MessageSender.create(2, groupId).sendTextMessageWithAttributes(easeUser.getUserName() + "：加入了群聊", ext);
            }
        }

        @Override
        public void onMemberExited(String groupId, String member) {
            Logger.d("群成员退出通知groupId>>>" + groupId + "\nmember>>" + member);
            RxBus.getInstance().post("group_member_change");
        }
    }

}
