// Stand-in for EaseUI (the Hyphenate chat UI library, a customised fork): starts the IM client, keeps
// the app's profile, settings, emoji and notification providers and the new-message notifier.
package com.hyphenate.easeui.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.Map;

public class EaseUI {
    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    public interface EaseGroupProfileProvider {
        EaseGroup getGroup(String groupId);
    }

    public interface EaseSettingsProvider {
        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    public interface EaseEmojiconInfoProvider {
        EaseEmojicon getEmojiconInfo(String emojiconIdentityCode);

        Map<String, Object> getTextEmojiconMapping();
    }

    public interface EaseNotificationInfoProvider {
        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        String getContentText(EMMessage message, int fromUsersNum, int messageNum);

        String getTicker(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    private static final EaseUI instance = new EaseUI();
    private EaseNotifier notifier;
    private EaseUserProfileProvider userProvider;
    private EaseGroupProfileProvider groupProvider;
    private EaseSettingsProvider settingsProvider;
    private EaseEmojiconInfoProvider emojiconInfoProvider;
    private EaseNotificationInfoProvider notificationInfoProvider;

    public static EaseUI getInstance() {
        return instance;
    }

    /** True in the process named after the package (not in a push service's own process). */
    public boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.pid == Process.myPid()) return context.getPackageName().equals(p.processName);
        }
        return false;
    }

    /**
     * Always re-initialises and returns true here, while EaseUI's init returns early once done and
     * returns false outside the main process.
     */
    public synchronized boolean init(Context context, EMOptions options) {
        EMClient.getInstance().init(context, options);
        notifier = new EaseNotifier(context.getApplicationContext());
        return true;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public void setUserProfileProvider(EaseUserProfileProvider provider) {
        userProvider = provider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public void setGroupProfileProvider(EaseGroupProfileProvider provider) {
        groupProvider = provider;
    }

    public EaseGroupProfileProvider getGroupProfileProvider() {
        return groupProvider;
    }

    public void setSettingsProvider(EaseSettingsProvider provider) {
        settingsProvider = provider;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void setEmojiconInfoProvider(EaseEmojiconInfoProvider provider) {
        emojiconInfoProvider = provider;
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        notificationInfoProvider = provider;
    }

    public EaseNotificationInfoProvider getNotificationInfoProvider() {
        return notificationInfoProvider;
    }
}
