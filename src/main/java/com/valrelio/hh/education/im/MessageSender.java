/*
 * Sends chat messages through the SDK's chat manager to one conversation at a time. create stores
 * the chat type and conversation id on a single shared instance and returns it. Each send should
 * therefore follow its own create call, because a later create anywhere changes the target for
 * every holder. Each non-null message is handed to the SDK, then refresh_message_list is posted on
 * RxBus.
 */
package com.valrelio.hh.education.im;

import com.valrelio.hh.education.base.RxBus;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.Map;

/**
 * IM消息发送
 */
public class MessageSender {

    private static MessageSender instance;
    private int chatType;
    private String conversationId;

    /**
     * Reuses the one instance and overwrites both fields on every call. Example: create(2, a)
     * followed by create(1, b) leaves both returned references sending to b, without the group
     * chat type.
     */
    public static MessageSender create(int chatType, String conversationId) {
        synchronized (MessageSender.class) {
            if (instance == null) {
                instance = new MessageSender();
            }
            instance.chatType = chatType;
            instance.conversationId = conversationId;
        }
        return instance;
    }

    private void sendMessage(EMMessage message) {
        // A null message is skipped and no refresh event is posted. Any chatType other than 2
        // keeps the chat type the message was created with.
        if (message != null) {
            // 2 表示群聊
            if (chatType == 2)
                message.setChatType(EMMessage.ChatType.GroupChat);
            EMClient.getInstance().chatManager().sendMessage(message);
            RxBus.getInstance().post("refresh_message_list");
        }
    }

    /**
     * 发送定位消息
     */
    public void sendLocationMessage(double latitude, double longitude, String locationAddress) {
        EMMessage messageLocation = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, conversationId);
        sendMessage(messageLocation);
    }

    /**
     * 发送文字消息
     */
    public void sendTextMessage(String content) {
        EMMessage message = EMMessage.createTxtSendMessage(content, conversationId);
        sendMessage(message);
    }

    /**
     * 发送语音消息
     */
    public void sendVoiceMessage(String filePath, int length) {
        EMMessage message = EMMessage.createVoiceSendMessage(filePath, length, conversationId);
        sendMessage(message);
    }

    public void sendTextMessageWithAttributes(String content, Map<String, Object> ext) {
        EMMessage message = EMMessage.createTxtSendMessage(content, conversationId);
        // Only String and Boolean values are copied as attributes. Values of any other type, such
        // as an Integer, are dropped without error.
        if (ext != null) {
            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    message.setAttribute(key, (String) value);
                } else if (value instanceof Boolean) {
                    message.setAttribute(key, ((Boolean) value).booleanValue());
                }
            }
        }
        sendMessage(message);
    }

    public void sendImageMessage(String filePath) {
        EMMessage message = EMMessage.createImageSendMessage(filePath, false, conversationId);
        sendMessage(message);
    }
}
