// Stand-in for Hyphenate's PushListener (com.hyphenate.push): told when a vendor push client fails.
package com.hyphenate.push;

public abstract class PushListener {
    public abstract void onError(EMPushType pushType, long errorCode);
}
