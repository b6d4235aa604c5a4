/*
 * Receives the push token delivered by the Huawei HMS push SDK. When the token is not empty, it
 * registers the token with the server through the EMClient chat SDK, together with an app id;
 * otherwise it only logs an error.
 */
package com.valrelio.hh.education.receiver;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.renvafen.utils.StringUtils;

/**
 * 类描述：接收华为 HMS 推送 token 的 receiver 类。
 */

public class HMSPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        if(StringUtils.isNotEmpty(token)){
            EMLog.d("HWHMSPush", "register huawei hms push token success token:"+ token);
            EMClient.getInstance().sendHMSPushTokenToServer("YOUR_HUAWEI_APP_ID", token);
        }else{
            EMLog.e("HWHMSPush", "register huawei hms push token fail!");
        }
    }
}
