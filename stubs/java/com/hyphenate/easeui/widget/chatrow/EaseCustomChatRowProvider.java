// Stand-in for EaseUI's EaseCustomChatRowProvider: lets the app draw some messages its own way in
// EaseChatMessageList (type 0 = an ordinary row, 1..getCustomChatRowTypeCount() = the app's rows).
package com.hyphenate.easeui.widget.chatrow;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;

public interface EaseCustomChatRowProvider {
    int getCustomChatRowTypeCount();

    int getCustomChatRowType(EMMessage message);

    /** convertView is a view this provider made earlier for the same type, or null. */
    View getCustomChatRow(EMMessage message, int position, View convertView, ViewGroup parent);
}
