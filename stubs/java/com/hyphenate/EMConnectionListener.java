// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): connection state listener (called on the main thread).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    /** error: 206 logged in on another device, 2 network error. */
    void onDisconnected(int error);
}
