// Stand-in for EaseUI's EaseChatInputMenu (this app's fork), built in code: a row with a voice/keyboard
// switch, the text input (or the press-to-speak button), a smiley button, "+" and "发送"; under it a
// panel of Unicode smileys and the extend menu with the items the app registers.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseEmojicon;

public class EaseChatInputMenu extends LinearLayout {
    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        /**
         * This stub never calls it, because its smiley panel holds only Unicode text, unlike
         * EaseUI's menu, which calls it when a big-expression emojicon is tapped.
         */
        void onBigExpressionClicked(EaseEmojicon emojicon);

        /** Asked before switching to voice input; false keeps the keyboard. */
        boolean onSendVoiceMessage();

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);

        void onEditTextChange(String s);
    }

    private static final String[] SMILEYS = {"😀", "😂", "😊", "😍", "😘", "😜", "😎", "😭", "😡", "😱",
            "👍", "👏", "🙏", "💪", "🌹", "🎉", "❤", "💔", "☕", "🍉"};
    private final Button voiceButton, speakButton, smileButton, moreButton, sendButton;
    private final EditText editText;
    private final GridLayout smileyPanel;
    private final EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;
    private boolean voiceMode;

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        voiceButton = button("语音");
        editText = new EditText(context);
        editText.setMaxLines(4);
        speakButton = button("按住 说话");
        speakButton.setVisibility(GONE);
        smileButton = button("☺");
        moreButton = button("+");
        sendButton = button("发送");
        sendButton.setVisibility(GONE);
        bar.addView(voiceButton);
        bar.addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(speakButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(smileButton);
        bar.addView(moreButton);
        bar.addView(sendButton);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        smileyPanel = new GridLayout(context);
        smileyPanel.setColumnCount(7);
        smileyPanel.setVisibility(GONE);
        addView(smileyPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setVisibility(GONE);
        addView(extendMenu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean empty = s.length() == 0;
                sendButton.setVisibility(empty ? GONE : VISIBLE);
                moreButton.setVisibility(empty ? VISIBLE : GONE);
                if (listener != null) listener.onEditTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) hideExtendMenuContainer();
        });
        sendButton.setOnClickListener(v -> {
            String s = editText.getText().toString();
            editText.setText("");
            if (listener != null) listener.onSendMessage(s);
        });
        voiceButton.setOnClickListener(v -> setVoiceMode(!voiceMode && (listener == null || listener.onSendVoiceMessage())));
        speakButton.setOnTouchListener((v, event) -> listener != null && listener.onPressToSpeakBtnTouch(v, event));
        smileButton.setOnClickListener(v -> toggle(smileyPanel));
        moreButton.setOnClickListener(v -> toggle(extendMenu));
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private Button button(String text) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        return b;
    }

    private void setVoiceMode(boolean voice) {
        voiceMode = voice;
        voiceButton.setText(voice ? "键盘" : "语音");
        editText.setVisibility(voice ? GONE : VISIBLE);
        speakButton.setVisibility(voice ? VISIBLE : GONE);
        if (voice) {
            hideExtendMenuContainer();
            hideKeyboard();
        }
    }

    private void toggle(View panel) {
        boolean show = panel.getVisibility() != VISIBLE;
        hideExtendMenuContainer();
        if (show) {
            if (voiceMode && panel == smileyPanel) setVoiceMode(false);
            hideKeyboard();
            panel.setVisibility(VISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** Fills the smiley panel; a smiley goes into the text at the cursor. */
    public void initEmojGroup() {
        smileyPanel.removeAllViews();
        for (final String s : SMILEYS) {
            TextView tv = new TextView(getContext());
            tv.setText(s);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(6), dp(6), dp(6), dp(6));
            tv.setOnClickListener(v -> editText.getText().insert(Math.max(0, editText.getSelectionStart()), s));
            smileyPanel.addView(tv);
        }
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
        smileyPanel.setVisibility(GONE);
    }

    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId, EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    /** True when it closed an open panel (the back press is used up). */
    public boolean onBackPressed() {
        if (extendMenu.getVisibility() == VISIBLE || smileyPanel.getVisibility() == VISIBLE) {
            hideExtendMenuContainer();
            return true;
        }
        return false;
    }
}
