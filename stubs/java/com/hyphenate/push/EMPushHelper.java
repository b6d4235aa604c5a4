// Stand-in for Hyphenate's EMPushHelper (com.hyphenate.push): keeps the push listener. No vendor push
// client runs here, so it is never told of an error.
package com.hyphenate.push;

public class EMPushHelper {
    private static final EMPushHelper INSTANCE = new EMPushHelper();
    private PushListener pushListener;

    public static EMPushHelper getInstance() {
        return INSTANCE;
    }

    public void setPushListener(PushListener listener) {
        pushListener = listener;
    }
}
