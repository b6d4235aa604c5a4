// Stand-in for JPush's JPushMessageReceiver (cn.jpush.android.service): the receiver the app extends
// for JPush's tag/alias answers. No JPush service sends it anything here, so it ignores broadcasts.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
