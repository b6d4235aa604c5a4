/*
 * Handles JPush broadcasts by switching on the intent action. Most branches only log the matching
 * extra, and only an opened notification has a side effect, which is launching MainActivity.
 * Unknown actions fall to the default log line.
 */
package com.valrelio.hh.education.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrelio.hh.education.ui.MainActivity;
import com.renvafen.utils.Logger;

public class JPushCommonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so a missing action is mapped to
        // the empty string and ends up in the default branch.
        String action = intent.getAction()==null?"":intent.getAction();
        switch (action){
            case "cn.jpush.android.intent.REGISTRATION":
                //接收Registration Id
                String regId = intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
                Logger.i("[MyReceiver] 接收注册id : " + regId);
                break;
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                //接收自定义消息
                String message = intent.getStringExtra("cn.jpush.android.MESSAGE");
                Logger.i("[MyReceiver] 接收到推送下来的自定义消息: " + message);
                break;
            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                //接收通知
                int notificationId = intent.getIntExtra("cn.jpush.android.NOTIFICATION_ID", 0);
                Logger.i("[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
                break;
            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                //点击通知
                Logger.i("[MyReceiver] 用户点击打开了通知: " + intent.getStringExtra("cn.jpush.android.EXTRA"));
                Intent noticeIntent = new Intent(context, MainActivity.class);
                // A BroadcastReceiver context is not an Activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                noticeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(noticeIntent);
                break;
            case "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK":
                //接收富媒体回调
                Logger.i("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + intent.getStringExtra("cn.jpush.android.EXTRA"));
                break;
            case "cn.jpush.android.intent.CONNECTION":
                //连接状态切换
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.d("[MyReceiver] 推送连接状态 " + (connected ? "已连接" : "未连接"));
                break;
            default:
                // This logs the raw action rather than the mapped one, so a null action is printed
                // as "null" instead of the empty string.
                Logger.i("[MyReceiver] 未定义推送 - " + intent.getAction());
                break;
        }
    }
}
