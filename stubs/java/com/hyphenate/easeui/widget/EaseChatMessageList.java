// Stand-in for EaseUI's EaseChatMessageList, used by this app as a controller over the chat screen's
// ListView: it lists a conversation's messages in memory as rows built in code (time, avatar, nick,
// a text / image / voice / location bubble, send status) and passes clicks to the app's listener.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.controller.EaseUIUser;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Works as a controller over a ListView that the caller passes in, unlike EaseUI's own class,
 * which is a layout view that holds its list. init takes the conversation itself and must run
 * before refresh, which does nothing while the conversation is unset. Each refresh swaps in
 * conversation.getAllMessages() and has the private adapter rebuild its rows. Built-in rows are
 * drawn in code with one text or picture bubble, so a voice message shows only its length and a
 * location only its address, with no playback or map. Every click goes straight to the listener,
 * if one is set.
 */
public class EaseChatMessageList {
    public interface MessageListItemClickListener {
        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);

        void onResendClick(EMMessage message);

        /** True when the app handled the click. */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message, View view);
    }

    private static final long TIME_GAP = 5 * 60 * 1000L;
    private final Context context;
    private final ListView listView;
    private final MessageAdapter adapter = new MessageAdapter();
    private EMConversation conversation;
    private EaseCustomChatRowProvider rowProvider;
    private boolean showUserNick;
    private MessageListItemClickListener itemClickListener;
    private List<EMMessage> messages = new ArrayList<>();

    public EaseChatMessageList(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public void init(EMConversation conversation, EaseCustomChatRowProvider provider) {
        this.conversation = conversation;
        rowProvider = provider;
        listView.setAdapter(adapter);
        refresh();
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Re-reads the conversation's messages in memory. */
    public void refresh() {
        if (conversation == null) return;
        messages = conversation.getAllMessages();
        adapter.notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        if (!messages.isEmpty()) listView.setSelection(messages.size() - 1);
    }

    public void refreshSeekTo(int position) {
        refresh();
        listView.setSelection(position);
    }

    /** Null when there is no such row. */
    public EMMessage getItem(int position) {
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    private int customType(EMMessage m) {
        return rowProvider == null ? 0 : rowProvider.getCustomChatRowType(m);
    }

    private final class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2 + (rowProvider == null ? 0 : rowProvider.getCustomChatRowTypeCount());
        }

        /** 0 sent, 1 received, 1 + n the provider's type n. */
        @Override
        public int getItemViewType(int position) {
            // Built-in rows take view types 0 and 1, so the provider's type n becomes 1 + n; for
            // example, provider type 2 gives view type 3. EaseUI's own adapter has more built-in
            // row types and shifts custom types past all of them.
            EMMessage m = getItem(position);
            int custom = customType(m);
            return custom > 0 ? 1 + custom : m.direct() == EMMessage.Direct.SEND ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage m = getItem(position);
            if (customType(m) > 0) return rowProvider.getCustomChatRow(m, position, convertView, parent);
            Row row = convertView == null ? new Row(m.direct() == EMMessage.Direct.SEND) : (Row) convertView.getTag();
            row.bind(position, m);
            return row.root;
        }
    }

    private final class Row {
        final boolean send;
        final LinearLayout root, bubble;
        final TextView time, nick, text, status;
        final ImageView avatar, image;

        Row(boolean send) {
            this.send = send;
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(8), dp(4), dp(8), dp(4));
            root.setTag(this);
            time = label(12, Color.GRAY);
            time.setGravity(Gravity.CENTER);
            root.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout line = new LinearLayout(context);
            line.setGravity(send ? Gravity.END : Gravity.START);
            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackgroundColor(Color.LTGRAY);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(send ? Gravity.END : Gravity.START);
            nick = label(12, Color.GRAY);
            bubble = new LinearLayout(context);
            bubble.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(6));
            bg.setColor(send ? Color.rgb(0xA0, 0xE7, 0x5A) : Color.WHITE);
            bubble.setBackground(bg);
            text = label(16, Color.BLACK);
            text.setMaxWidth(dp(220));
            image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setMaxWidth(dp(160));
            image.setMaxHeight(dp(160));
            bubble.addView(text);
            bubble.addView(image);
            status = label(12, Color.RED);
            content.addView(nick);
            content.addView(bubble);
            content.addView(status);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.setMargins(dp(8), 0, dp(8), 0);
            if (send) line.addView(content, contentParams);
            line.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
            if (!send) line.addView(content, contentParams);
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private TextView label(int sp, int color) {
            TextView tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            tv.setTextColor(color);
            return tv;
        }

        void bind(int position, final EMMessage m) {
            EMMessage prev = position > 0 ? messages.get(position - 1) : null;
            boolean showTime = prev == null || m.getMsgTime() - prev.getMsgTime() > TIME_GAP;
            time.setVisibility(showTime ? View.VISIBLE : View.GONE);
            if (showTime) time.setText(DateUtils.getTimestampString(new Date(m.getMsgTime())));
            boolean showNick = showUserNick && !send;
            nick.setVisibility(showNick ? View.VISIBLE : View.GONE);
            new EaseUIUser(context, m.getFrom(), avatar, showNick ? nick : null).setAvatarStyle(EaseUIUser.AVATAR_STYLE_ROUND).showUserAvatarName();

            text.setVisibility(m.getType() == EMMessage.Type.IMAGE ? View.GONE : View.VISIBLE);
            image.setVisibility(m.getType() == EMMessage.Type.IMAGE ? View.VISIBLE : View.GONE);
            switch (m.getType()) {
                case IMAGE:
                    EMImageMessageBody img = (EMImageMessageBody) m.getBody();
                    boolean local = img.getLocalUrl() != null && new File(img.getLocalUrl()).exists();
                    Glide.with(context).load(local ? new File(img.getLocalUrl()) : img.getRemoteUrl()).into(image);
                    break;
                case VOICE:
                    text.setText("\uD83D\uDD0A " + ((EMVoiceMessageBody) m.getBody()).getLength() + "''");
                    break;
                case LOCATION:
                    String address = ((EMLocationMessageBody) m.getBody()).getAddress();
                    text.setText("\uD83D\uDCCD " + (TextUtils.isEmpty(address) ? "位置" : address));
                    break;
                default:
                    text.setText(EaseSmileUtils.getSmiledText(context, ((EMTextMessageBody) m.getBody()).getMessage()));
            }

            EMMessage.Status s = m.status();
            status.setVisibility(send && s != EMMessage.Status.SUCCESS ? View.VISIBLE : View.GONE);
            status.setText(s == EMMessage.Status.FAIL ? "发送失败，点击重发" : "发送中…");
            status.setOnClickListener(v -> {
                if (itemClickListener != null && m.status() == EMMessage.Status.FAIL) itemClickListener.onResendClick(m);
            });
            if (send && (s == EMMessage.Status.INPROGRESS || s == EMMessage.Status.CREATE)) {
                m.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        listView.post(adapter::notifyDataSetChanged);
                    }

                    @Override
                    public void onError(int code, String error) {
                        listView.post(adapter::notifyDataSetChanged);
                    }

                    @Override
                    public void onProgress(int progress, String s) {
                    }
                });
            }

            avatar.setOnClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onUserAvatarClick(m.getFrom());
            });
            avatar.setOnLongClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onUserAvatarLongClick(m.getFrom());
                return true;
            });
            bubble.setOnClickListener(v -> {
                // The returned flag is ignored here and the row does nothing more. EaseUI's rows
                // instead fall back to their own action, such as playing the voice clip or opening
                // the picture, when the app returns false.
                if (itemClickListener != null) itemClickListener.onBubbleClick(m);
            });
            bubble.setOnLongClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onBubbleLongClick(m, v);
                return true;
            });
        }
    }
}
