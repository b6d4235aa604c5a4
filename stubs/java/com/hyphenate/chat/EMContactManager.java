// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): contacts (the back end's friends)
// and friend invitations through the stand-in IM server.
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
    private final EMClient client;
    private volatile EMContactListener listener;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        List<String> out = new ArrayList<>();
        for (JsonElement e : client.call("contacts").getAsJsonArray()) out.add(e.getAsString());
        return out;
    }

    /** Sends a friend invitation; the other user hears onContactInvited. */
    public void addContact(String username, String reason) throws HyphenateException {
        client.call("invite", "to", username, "reason", reason);
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    /**
     * No event leads to onFriendRequestDeclined here. An unknown event is only logged, and only
     * when debug mode is on.
     */
    void received(JsonObject ev) {
        final EMContactListener l = listener;
        if (l == null) return;
        final String user = ev.get("user").getAsString();
        switch (ev.get("event").getAsString()) {
            case "invited":
                final String reason = ev.get("reason").getAsString();
                client.runOnMain(() -> l.onContactInvited(user, reason));
                break;
            case "added":
                client.runOnMain(() -> l.onContactAdded(user));
                break;
            case "deleted":
                client.runOnMain(() -> l.onContactDeleted(user));
                break;
            case "accepted":
                client.runOnMain(() -> l.onFriendRequestAccepted(user));
                break;
            default:
                client.log("contact event " + ev);
        }
    }
}
