// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a chat message (text, image, voice or
// location) with its attributes, as made for sending or as read from the stand-in IM server.
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hyphenate.EMCallBack;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VOICE, LOCATION }

    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    String msgId = UUID.randomUUID().toString();
    String from, to;
    ChatType chatType = ChatType.Chat;
    Type type;
    Direct direct;
    volatile Status status = Status.CREATE;
    long msgTime = System.currentTimeMillis();
    EMMessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private EMCallBack statusCallback;

    private static EMMessage createSendMessage(Type type, EMMessageBody body, String to) {
        EMMessage m = new EMMessage();
        m.type = type;
        m.body = body;
        m.to = to;
        m.from = EMClient.getInstance().getCurrentUser();
        m.direct = Direct.SEND;
        return m;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return createSendMessage(Type.TXT, new EMTextMessageBody(content), to);
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        return createSendMessage(Type.VOICE, new EMVoiceMessageBody(new File(filePath), timeLength), to);
    }

    /**
     * The sendOriginalImage argument is ignored in this stub, which always builds the same image
     * body from the file; in the Hyphenate SDK it chooses between sending the original image and
     * letting the SDK compress a large image before sending.
     */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        return createSendMessage(Type.IMAGE, new EMImageMessageBody(new File(filePath)), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String locationAddress, String to) {
        return createSendMessage(Type.LOCATION, new EMLocationMessageBody(locationAddress, latitude, longitude), to);
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void setAttribute(String attribute, boolean value) {
        attributes.put(attribute, value);
    }

    public boolean getBooleanAttribute(String attribute, boolean defaultValue) {
        Object v = attributes.get(attribute);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    /** Told once when a send ends (on the IM worker thread); told at once if it has ended already. */
    public void setMessageStatusCallback(EMCallBack callback) {
        Status s;
        synchronized (this) {
            statusCallback = callback;
            s = status;
        }
        if (s == Status.SUCCESS) callback.onSuccess();
        else if (s == Status.FAIL) callback.onError(1, "发送失败");
    }

    void setStatus(Status s, int code, String error) {
        EMCallBack cb;
        synchronized (this) {
            status = s;
            cb = statusCallback;
        }
        if (cb == null) return;
        if (s == Status.SUCCESS) cb.onSuccess();
        else cb.onError(code, error);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public String getMsgId() {
        return msgId;
    }

    public EMMessageBody getBody() {
        return body;
    }

    /** The other user for a one-to-one chat, the group id for a group chat. */
    public String conversationId() {
        return chatType == ChatType.GroupChat || direct == Direct.SEND ? to : from;
    }

    // ---- wire form of the stand-in IM server ----
    String wireType() {
        switch (type) {
            case IMAGE: return "img";
            case VOICE: return "voice";
            case LOCATION: return "loc";
            default: return "txt";
        }
    }

    JsonObject extJson() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            o.add(e.getKey(), v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static EMMessage fromWire(JsonObject o, String me) {
        EMMessage m = new EMMessage();
        m.msgId = o.get("msgId").getAsString();
        m.from = o.get("from").getAsString();
        m.to = o.get("to").getAsString();
        m.chatType = "group".equals(o.get("chatType").getAsString()) ? ChatType.GroupChat : ChatType.Chat;
        m.msgTime = o.get("time").getAsLong();
        m.direct = m.from.equals(me) ? Direct.SEND : Direct.RECEIVE;
        m.status = Status.SUCCESS;
        JsonObject b = o.getAsJsonObject("body");
        switch (o.get("type").getAsString()) {
            case "img":
                m.type = Type.IMAGE;
                m.body = new EMImageMessageBody(str(b, "name"), str(b, "url"));
                break;
            case "voice":
                m.type = Type.VOICE;
                m.body = new EMVoiceMessageBody(str(b, "name"), str(b, "url"), b.has("length") ? b.get("length").getAsInt() : 0);
                break;
            case "loc":
                m.type = Type.LOCATION;
                m.body = new EMLocationMessageBody(str(b, "address"), b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
                break;
            default:
                m.type = Type.TXT;
                m.body = new EMTextMessageBody(str(b, "text"));
        }
        if (o.has("ext")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ext").entrySet()) {
                JsonPrimitive p = e.getValue().getAsJsonPrimitive();
                m.attributes.put(e.getKey(), p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString());
            }
        }
        return m;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
