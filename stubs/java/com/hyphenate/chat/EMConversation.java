// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): one conversation. `stored` plays the
// SDK's local database (every message this client has of it), `loaded` the messages in memory (the tail
// of stored, widened by loadMoreMsgFromDB).
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat }

    private final EMClient client;
    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> stored = new ArrayList<>(), loaded = new ArrayList<>();
    private int unread;

    EMConversation(EMClient client, String id, EMConversationType type) {
        this.client = client;
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    /** Sets the unread count to 0 here and on the server. */
    public void markAllMessagesAsRead() {
        synchronized (this) {
            if (unread == 0) return;
            unread = 0;
        }
        client.worker.execute(() -> {
            try {
                client.call("read", "id", id);
            } catch (HyphenateException e) {
                client.log("markAllMessagesAsRead: " + e.getMessage());
            }
        });
    }

    /** A copy of the messages in memory, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(loaded);
    }

    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    /** Brings up to size stored messages older than startMsgId (than the newest when null) into memory and returns them. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int size) {
        int end = stored.size();
        for (int i = 0; startMsgId != null && i < stored.size(); i++) if (stored.get(i).msgId.equals(startMsgId)) end = i;
        List<EMMessage> more = new ArrayList<>();
        for (EMMessage m : stored.subList(Math.max(0, end - size), end)) if (!loaded.contains(m)) more.add(m);
        loaded.addAll(0, more);
        return more;
    }

    /** Adds a new message in time order; a received one counts as unread. False when it was already there. */
    synchronized boolean add(EMMessage m) {
        for (EMMessage old : stored) if (old.msgId.equals(m.msgId)) return false;
        insert(stored, m);
        insert(loaded, m);
        if (m.direct() == EMMessage.Direct.RECEIVE) unread++;
        return true;
    }

    private static void insert(List<EMMessage> list, EMMessage m) {
        int i = list.size();
        while (i > 0 && list.get(i - 1).msgTime > m.msgTime) i--;
        list.add(i, m);
    }

    /** Messages older than these in memory, from the server's history. */
    synchronized void addOlder(List<EMMessage> older) {
        for (EMMessage m : older) {
            boolean known = false;
            for (EMMessage old : stored) known |= old.msgId.equals(m.msgId);
            if (!known) {
                insert(stored, m);
                insert(loaded, m);
            }
        }
    }

    /** After login: the server's latest messages go to the store, only the newest into memory. */
    synchronized void loaded(List<EMMessage> latest, int unreadOnServer) {
        for (EMMessage m : latest) {
            boolean known = false;
            for (EMMessage old : stored) known |= old.msgId.equals(m.msgId);
            if (!known) insert(stored, m);
        }
        if (loaded.isEmpty() && !stored.isEmpty()) loaded.add(stored.get(stored.size() - 1));
        unread = unreadOnServer;
    }
}
