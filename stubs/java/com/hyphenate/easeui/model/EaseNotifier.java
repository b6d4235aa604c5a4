// Stand-in for EaseUI's EaseNotifier: a system notification for new messages while the app is in the
// background, worded by the app's notification info provider and allowed by its settings provider.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.HashSet;
import java.util.Set;

public class EaseNotifier {
    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "ease_messages";
    private final Context context;
    private final NotificationManager manager;
    private final Set<String> fromUsers = new HashSet<>();
    private int messageNum;

    public EaseNotifier(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Clears the notification and its counts (the user is looking at the app). */
    public synchronized void reset() {
        messageNum = 0;
        fromUsers.clear();
        manager.cancel(NOTIFY_ID);
    }

    public synchronized void onNewMsg(EMMessage message) {
        EaseUI ui = EaseUI.getInstance();
        EaseUI.EaseSettingsProvider settings = ui.getSettingsProvider();
        // Unlike EaseUI's notifier, which also returns early for messages marked silent and posts
        // the notification only while the app is in the background, this stub checks only the
        // settings provider and posts the notification whatever the app's state.
        if (settings != null && !settings.isMsgNotifyAllowed(message)) return;
        messageNum++;
        fromUsers.add(message.getFrom());
        EaseUI.EaseNotificationInfoProvider info = ui.getNotificationInfoProvider();
        String title = info == null ? null : info.getTitle(message);
        String text = info == null ? null : info.getContentText(message, fromUsers.size(), messageNum);
        String ticker = info == null ? null : info.getTicker(message);
        int icon = info == null ? 0 : info.getSmallIcon(message);
        Intent intent = info == null ? null : info.getLaunchIntent(message);
        if (title == null) title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        if (text == null) text = EaseCommonUtils.getMessageDigest(message, context);
        if (icon == 0) icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int defaults = 0;
        if (settings == null || settings.isMsgSoundAllowed(message)) defaults |= Notification.DEFAULT_SOUND;
        if (settings == null || settings.isMsgVibrateAllowed(message)) defaults |= Notification.DEFAULT_VIBRATE;
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text).setTicker(ticker == null ? text : ticker)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setDefaults(defaults);
        if (intent != null) {
            b.setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        manager.notify(NOTIFY_ID, b.build());
    }
}
