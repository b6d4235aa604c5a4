// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): result callback of login, logout and a message's send.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
