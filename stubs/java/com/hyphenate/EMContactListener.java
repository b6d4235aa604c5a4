// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): contact and friend-request events (called on the main thread).
package com.hyphenate;

public interface EMContactListener {
    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onFriendRequestAccepted(String username);

    void onFriendRequestDeclined(String username);
}
