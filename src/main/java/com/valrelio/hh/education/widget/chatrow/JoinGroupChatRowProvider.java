/*
 * Shows join-group notices in an EaseUI chat as a centred line of small grey text.
 * getCustomChatRowType marks text messages that carry the em_join_group_message attribute as type
 * 1 and every other message as 0. getCustomChatRow then builds or reuses a plain TextView for the
 * row and shows the message text.
 */
package com.valrelio.hh.education.widget.chatrow;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

/**
 * 入群提示：群主在有人入群时发出的文字消息（带 "em_join_group_message" 属性）显示为居中的灰色提示，
 * 例如 "张三：加入了群聊"。
 */
public class JoinGroupChatRowProvider implements EaseCustomChatRowProvider {

    @Override
    public int getCustomChatRowTypeCount() {
        // Only one custom row type is declared.
        return 1;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {
        // The attribute defaults to false, so a text message without it gets 0.
        return message.getType() == EMMessage.Type.TXT && message.getBooleanAttribute("em_join_group_message", false) ? 1 : 0;
    }

    @Override
    public View getCustomChatRow(EMMessage message, int position, View convertView, ViewGroup parent) {
        // A recycled row is the same TextView with its styling already applied, so only its text
        // is set again.
        TextView notice = (TextView) convertView;
        if (notice == null) {
            notice = new TextView(parent.getContext());
            notice.setGravity(Gravity.CENTER);
            notice.setTextColor(Color.GRAY);
            notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // 8 dp is converted to pixels with the screen's density before it is used as padding
            // on every side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
            notice.setPadding(padding, padding, padding, padding);
        }
        notice.setText(((EMTextMessageBody) message.getBody()).getMessage());
        return notice;
    }
}
