// Stand-in for EaseUI's EaseVoiceRecorderView: records an AMR voice clip with MediaRecorder while the
// press-to-speak button is held, shows the recording hint, and hands the file and its length in
// seconds to the callback on release (sliding up and releasing cancels).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows only a text hint while recording, with no microphone volume picture as in EaseUI's view.
 * The view becomes visible only once MediaRecorder has started, and stop() hides it again. A
 * release within the first second counts as 0 seconds, so the file is deleted and a toast is shown
 * instead of calling back.
 */
public class EaseVoiceRecorderView extends LinearLayout {
    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    private final TextView hint;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    public EaseVoiceRecorderView(Context context) {
        this(context, null);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(0xAA, 0, 0, 0));
        bg.setCornerRadius(p / 2f);
        setBackground(bg);
        hint = new TextView(context);
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        addView(hint);
    }

    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                start();
                return true;
            case MotionEvent.ACTION_MOVE:
                hint.setText(event.getY() < 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (event.getY() < 0) {
                    discard();
                } else {
                    int seconds = stop();
                    if (seconds > 0 && callback != null) callback.onVoiceRecordComplete(file.getAbsolutePath(), seconds);
                    else if (seconds == 0) Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                v.setPressed(false);
                discard();
                return false;
        }
    }

    private void start() {
        File dir = new File(getContext().getFilesDir(), "voice");
        dir.mkdirs();
        file = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
            hint.setText("手指上滑，取消发送");
            setVisibility(VISIBLE);
        } catch (Exception e) {
            recorder = null;
            Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Seconds recorded, 0 when too short, -1 when nothing was recording. */
    private int stop() {
        setVisibility(INVISIBLE);
        if (recorder == null) return -1;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
            // stopped right after start: no audio written
        }
        recorder.release();
        recorder = null;
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (seconds == 0) file.delete();
        return seconds;
    }

    private void discard() {
        if (stop() >= 0) file.delete();
    }
}
