// Stand-in for Huawei HMS 2.x PushReceiver (com.huawei.hms.support.api.push): a registration
// broadcast carrying a device token ("device_token", bytes or text) is handed to onToken.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.huawei.android.push.intent.REGISTRATION".equals(intent.getAction())) return;
        byte[] bytes = intent.getByteArrayExtra("device_token");
        String token = bytes != null ? new String(bytes) : intent.getStringExtra("device_token");
        onToken(context, token, intent.getExtras());
    }

    public void onToken(Context context, String token, Bundle extras) {
    }
}
