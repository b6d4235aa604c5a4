// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): conversations and messages of the
// logged-in user, kept in memory and backed by the stand-in IM server (history, unread counts).
package com.hyphenate.chat;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EMMessage> received = new ArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    /** Shows the message in its conversation at once and sends it (uploading a file body first) on the IM worker thread. */
    public void sendMessage(final EMMessage message) {
        message.status = EMMessage.Status.INPROGRESS;
        conversation(message.conversationId(), message.chatType == EMMessage.ChatType.GroupChat).add(message);
        client.worker.execute(() -> {
            try {
                if (message.body instanceof EMFileMessageBody) {
                    EMFileMessageBody file = (EMFileMessageBody) message.body;
                    if (file.remoteUrl == null) {
                        File f = new File(file.localUrl);
                        file.remoteUrl = client.call("file", "name", f.getName(), "data", Base64.encodeToString(read(f), Base64.NO_WRAP))
                                .getAsJsonObject().get("url").getAsString();
                    }
                }
                JsonObject r = client.call("send", "msgId", message.msgId, "to", message.to,
                        "chatType", message.chatType == EMMessage.ChatType.GroupChat ? "group" : "chat", "type", message.wireType(),
                        "body", message.body.toJson().toString(), "ext", message.extJson().toString()).getAsJsonObject();
                message.msgTime = r.get("time").getAsLong();
                message.setStatus(EMMessage.Status.SUCCESS, 0, null);
            } catch (HyphenateException | IOException e) {
                message.setStatus(EMMessage.Status.FAIL, 1, e.getMessage());
            }
        });
    }

    private static byte[] read(File f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** A copy of the id -> conversation map. */
    public Map<String, EMConversation> getAllConversations() {
        synchronized (conversations) {
            return new LinkedHashMap<>(conversations);
        }
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        synchronized (conversations) {
            EMConversation c = conversations.get(id);
            if (c == null && createIfNotExists) {
                c = new EMConversation(client, id, type);
                conversations.put(id, c);
            }
            return c;
        }
    }

    EMConversation conversation(String id, boolean group) {
        return getConversation(id, group ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
    }

    /** Removes the conversation here and, on the IM worker thread, from the user's list on the server. */
    public boolean deleteConversation(final String id, boolean deleteMessages) {
        EMConversation c;
        synchronized (conversations) {
            c = conversations.remove(id);
        }
        client.worker.execute(() -> {
            try {
                client.call("conversation/delete", "id", id);
            } catch (HyphenateException e) {
                client.log("deleteConversation: " + e.getMessage());
            }
        });
        return c != null;
    }

    /** Messages before startMsgId (the newest ones when null) from the server; they are added to the conversation. */
    public EMCursorResult<EMMessage> fetchHistoryMessages(String id, EMConversation.EMConversationType type, int pageSize, String startMsgId) throws HyphenateException {
        JsonArray arr = client.call("history", "id", id, "before", startMsgId, "size", String.valueOf(pageSize)).getAsJsonArray();
        List<EMMessage> list = new ArrayList<>();
        for (JsonElement e : arr) list.add(EMMessage.fromWire(e.getAsJsonObject(), client.getCurrentUser()));
        getConversation(id, type, true).addOlder(list);
        return new EMCursorResult<>(list.isEmpty() ? "" : list.get(0).msgId, list);
    }

    /** Loads the user's conversations, each with its latest messages and unread count, from the server. */
    public void loadAllConversations() {
        try {
            for (JsonElement e : client.call("conversations").getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                List<EMMessage> list = new ArrayList<>();
                for (JsonElement m : o.getAsJsonArray("messages")) list.add(EMMessage.fromWire(m.getAsJsonObject(), client.getCurrentUser()));
                conversation(o.get("id").getAsString(), o.get("group").getAsBoolean()).loaded(list, o.get("unread").getAsInt());
            }
        } catch (HyphenateException e) {
            client.log("loadAllConversations: " + e.getMessage());
        }
    }

    void received(EMMessage m) {
        if (conversation(m.conversationId(), m.chatType == EMMessage.ChatType.GroupChat).add(m)) {
            synchronized (received) {
                received.add(m);
            }
        }
    }

    /**
     * Takes the batch under the lock and clears the list before posting. This way each message
     * reaches the listeners once, even if the poll thread adds more meanwhile.
     */
    void flushReceived() {
        final List<EMMessage> batch;
        synchronized (received) {
            if (received.isEmpty()) return;
            batch = new ArrayList<>(received);
            received.clear();
        }
        for (final EMMessageListener l : listeners) client.runOnMain(() -> l.onMessageReceived(batch));
    }

    void clear() {
        synchronized (conversations) {
            conversations.clear();
        }
    }
}
