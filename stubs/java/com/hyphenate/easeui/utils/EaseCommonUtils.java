// Stand-in for EaseUI's EaseCommonUtils (this app's fork): message digests, the section letter of a
// name for contact lists, and the conversation type of the app's chat_type.
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.Collator;
import java.util.Locale;

public class EaseCommonUtils {
    /** The first character of each pinyin initial (A B C D E F G H J K L M N O P Q R S T W X Y Z) in Chinese collation order. */
    private static final String FIRST_HANZI = "阿芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
    private static final String INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /** The text a conversation list or notification shows for a message. */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            case LOCATION:
                String address = ((EMLocationMessageBody) message.getBody()).getAddress();
                return "[位置]" + (address == null ? "" : address);
            default:
                return ((EMTextMessageBody) message.getBody()).getMessage();
        }
    }

    /** The upper-case pinyin initial of the name's first character (A-Z), or "#". */
    public static String getPinyin(String name) {
        if (name == null || name.isEmpty()) return "#";
        char c = name.charAt(0);
        if (c < 128) return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
        Collator collator = Collator.getInstance(Locale.CHINA);
        String s = String.valueOf(c);
        for (int i = FIRST_HANZI.length() - 1; i >= 0; i--) {
            if (collator.compare(s, String.valueOf(FIRST_HANZI.charAt(i))) >= 0) return String.valueOf(INITIALS.charAt(i));
        }
        return "#";
    }

    /** 2 is a group chat, anything else a one-to-one chat. */
    public static EMConversation.EMConversationType getConversationType(int chatType) {
        return chatType == 2 ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
    }
}
