/*
 * An eagerly created singleton. Its init resumes JPush if it has been stopped and logs whether the
 * device maker is Huawei or Honor.
 */
package com.valrelio.hh.education.helper;

import android.content.Context;
import android.os.Build;

import com.hyphenate.util.EMLog;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送初始化（只在主进程调用）：JPush 若被停止则恢复；华为 HMS 推送只在华为设备上可用，
 * 其 token 由 HMSPushReceiver 交给环信。
 */
public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // A null context ends the call before any push work.
        if (context == null) return;
        if (JPushInterface.isPushStopped(context)) {
            JPushInterface.resumePush(context);
        }
        // The maker names are compared case-insensitively, and the result only picks the log
        // message.
        boolean huawei = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
        EMLog.d("HWHMSPush", huawei ? "huawei hms push is available!" : "huawei hms push is unavailable!");
    }
}
