/*
 * Builds its own view tree in code and plays through one MediaPlayer per start. A start click
 * creates and prepares the player, and onPrepared hides the thumbnail and starts playback.
 * Completion, errors, a detach, or another player becoming current all go through release, which
 * returns to the thumbnail and a zeroed seek bar. The TextureView's surface and the MediaPlayer
 * may appear in either order, so whichever arrives second is attached to the other. Fullscreen
 * moves this same view into the window's content frame and back, and a flag keeps that move from
 * counting as a detach.
 */
package com.renvafen.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A video player: a top spacer (its height is set by the host, e.g. to the status bar's) over a
 * video area with the thumbnail, a back button and title, a start/pause button and a seek bar
 * with a fullscreen switch. The URL given to {@link #setUp} is played with MediaPlayer on a
 * TextureView once start is pressed. One player is current at a time: starting one or taking it
 * fullscreen releases the one before, and the statics act on the current one.
 */
public class JCVideoPlayer extends LinearLayout implements TextureView.SurfaceTextureListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Playback goes NORMAL, then PREPARING until onPrepared, then PLAYING and PAUSE back and
     * forth. release puts it back to NORMAL from any state, and start clicks while PREPARING do
     * nothing.
     */
    private static final int STATE_NORMAL = 0, STATE_PREPARING = 1, STATE_PLAYING = 2, STATE_PAUSE = 3;

    /**
     * Shared by every instance. The static controls and makeCurrent read and replace it, and
     * release clears it only for the player it names.
     */
    private static JCVideoPlayer current;

    public final View topSpacer;
    public final ImageView thumbImageView;
    public final TextView backButton;
    public final TextView titleTextView;
    private final TextureView textureView;
    private final ImageView startButton;
    private final SeekBar seekBar;
    private final TextView fullscreenButton;

    /**
     * Null until setUp; while it is null the start click does nothing.
     */
    private String url;
    /**
     * Non-null from prepare until release; every path that stops playback frees it through
     * release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture while that is available, else null. prepare uses it
     * if it already exists; otherwise onSurfaceTextureAvailable hands it over later.
     */
    private Surface surface;
    private int state = STATE_NORMAL;
    /**
     * Set only by goOnPlayOnPause and cleared by resume and release, so goOnPlayOnResume never
     * undoes a pause the user chose.
     */
    private boolean pausedByHost;
    /**
     * Non-null exactly while fullscreen. Together with the index and params below, it records
     * where the view sat, so backPress can put it back in the same slot at the same size.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;
    /**
     * True only around the removeView and addView of a screen switch, so the detach they cause
     * does not release the player in onDetachedFromWindow.
     */
    private boolean switchingScreen;
    /** Fullscreen ends (and the player is released) when the layout it came from goes away. */
    private final OnAttachStateChangeListener normalParentWatcher = new OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // backPress runs first and clears normalParent, so the release that follows sees a
            // non-fullscreen player and also clears current.
            backPress();
            release();
        }
    };

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 500 ms only while playing, so pausing or releasing ends the
            // loop; release also removes a pending post.
            if (mediaPlayer != null && state == STATE_PLAYING) {
                int duration = mediaPlayer.getDuration();
                if (duration > 0) {
                    // The long multiply keeps 100 × position from overflowing int on long videos;
                    // e.g. 30000 ms of 120000 ms gives 25. A duration that is not yet known (0 or
                    // less) skips the update.
                    seekBar.setProgress((int) (100L * mediaPlayer.getCurrentPosition() / duration));
                }
                postDelayed(this, 500);
            }
        }
    };

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        topSpacer = new View(context);
        topSpacer.setBackgroundColor(Color.BLACK);
        // The spacer starts at zero height, and the host sizes it through the public field. The
        // screen below takes all the remaining height through its weight of 1.
        addView(topSpacer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        FrameLayout screen = new FrameLayout(context);
        screen.setBackgroundColor(Color.BLACK);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        screen.addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the TextureView, so it draws over the video until onPrepared hides it. The
        // title bar, start button and bottom bar are added later still and draw above both.
        screen.addView(thumbImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        backButton = text(context, "‹", 28);
        backButton.setPadding(dp(12), 0, dp(12), 0);
        titleTextView = text(context, null, 15);
        titleTextView.setSingleLine(true);
        top.addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        top.addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        screen.addView(top, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44), Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        // The start button and the fullscreen button share this class as their listener; onClick
        // tells them apart by comparing the view with fullscreenButton.
        startButton.setOnClickListener(this);
        screen.addView(startButton, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        // Progress is kept in percent, 0 to 100, both by progressUpdate and by
        // onStopTrackingTouch.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        fullscreenButton = text(context, "全屏", 13);
        fullscreenButton.setPadding(dp(12), 0, dp(12), 0);
        fullscreenButton.setOnClickListener(this);
        bottom.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        screen.addView(bottom, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40), Gravity.BOTTOM));
    }

    /** The player started or taken fullscreen last, or null once released. */
    public static JCVideoPlayer getCurrentPlayer() {
        return current;
    }

    public static void releaseAllVideos() {
        if (current != null) {
            current.release();
        }
    }

    /** Pauses the current player, e.g. while its screen is hidden. */
    public static void goOnPlayOnPause() {
        if (current != null && current.state == STATE_PLAYING) {
            current.pause();
            // The flag is set after pause because pause leaves it alone, while resume clears it.
            current.pausedByHost = true;
        }
    }

    /** Resumes the current player if {@link #goOnPlayOnPause} paused it. */
    public static void goOnPlayOnResume() {
        if (current != null && current.pausedByHost && current.state == STATE_PAUSE) {
            // Both checks are needed: a release in between puts the state back to NORMAL, and then
            // there is nothing to resume.
            current.resume();
        }
    }

    /**
     * Shows the video's title and waits for start; screen is the caller's layout mode (the player
     * starts inside its layout either way).
     */
    public void setUp(String url, int screen, String title) {
        // Stops whatever this player was doing with an earlier URL before taking the new one.
        release();
        this.url = url;
        titleTextView.setText(title);
    }

    /** Leaves fullscreen if the player is in it; returns whether it was. */
    public boolean backPress() {
        if (normalParent == null) {
            return false;
        }
        // Removed before moving back, so the old parent's detach no longer ends fullscreen.
        normalParent.removeOnAttachStateChangeListener(normalParentWatcher);
        ViewGroup fullParent = (ViewGroup) getParent();
        switchingScreen = true;
        fullParent.removeView(this);
        // Reinserted at the saved index with the saved params, so the host layout looks as it did
        // before fullscreen.
        normalParent.addView(this, normalIndex, normalParams);
        switchingScreen = false;
        normalParent = null;
        fullscreenButton.setText("全屏");
        return true;
    }

    @Override
    public void onClick(View v) {
        // The fullscreen button toggles: backPress leaves fullscreen when the player is in it,
        // otherwise fullscreen is entered. Any other click comes from the start button and acts on
        // the playback state.
        if (v == fullscreenButton) {
            if (!backPress()) {
                enterFullscreen();
            }
        } else if (state == STATE_PLAYING) {
            pause();
        } else if (state == STATE_PAUSE) {
            resume();
        } else if (state == STATE_NORMAL && url != null) {
            prepare();
        }
    }

    private void enterFullscreen() {
        // Looks up the window's content frame from the root of the current view tree; if there is
        // none, the click does nothing.
        ViewGroup content = getRootView().findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // Becoming current before leaving the layout releases any other player. From here on,
        // release keeps this one current until fullscreen ends.
        makeCurrent();
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        // If the original layout is torn down while the player is fullscreen, the watcher leaves
        // fullscreen and releases the player.
        normalParent.addOnAttachStateChangeListener(normalParentWatcher);
        switchingScreen = true;
        normalParent.removeView(this);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        switchingScreen = false;
        fullscreenButton.setText("退出");
    }

    private void makeCurrent() {
        // Releasing the previous player first keeps at most one MediaPlayer alive across
        // instances.
        if (current != null && current != this) {
            current.release();
        }
        current = this;
    }

    private void prepare() {
        makeCurrent();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // If the surface is not there yet, onSurfaceTextureAvailable attaches it once the texture
        // appears.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // Set only after prepareAsync returns. A failing data source or prepare goes to
            // onError, which releases and shows the failure toast.
            state = STATE_PREPARING;
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        mediaPlayer.pause();
        state = STATE_PAUSE;
        startButton.setImageResource(android.R.drawable.ic_media_play);
    }

    private void resume() {
        // Cleared here, so a resume by the user also drops a pending host resume. The post starts
        // the progress loop, which ends on its own once the state leaves PLAYING.
        pausedByHost = false;
        mediaPlayer.start();
        state = STATE_PLAYING;
        startButton.setImageResource(android.R.drawable.ic_media_pause);
        post(progressUpdate);
    }

    /**
     * Stops and frees the MediaPlayer and shows the thumbnail again; start plays from the top. A
     * fullscreen player stays current, so that back leaves fullscreen.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (current == this && normalParent == null) {
            current = null;
        }
        state = STATE_NORMAL;
        pausedByHost = false;
        // Drops a pending progress post, so the seek bar stays at zero after the reset below.
        removeCallbacks(progressUpdate);
        seekBar.setProgress(0);
        thumbImageView.setVisibility(VISIBLE);
        startButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The thumbnail covers the TextureView until playback can begin; resume then starts the
        // player and the progress loop.
        thumbImageView.setVisibility(GONE);
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion resets to the thumbnail and a zeroed bar, so the next start prepares a new
        // MediaPlayer from the beginning.
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        Toast.makeText(getContext(), "视频播放失败", Toast.LENGTH_SHORT).show();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (mediaPlayer != null && (state == STATE_PLAYING || state == STATE_PAUSE)) {
            // Seeks only while a prepared player exists; e.g. 25 percent of a 120000 ms video
            // seeks to 30000 ms. Long arithmetic keeps the product from overflowing.
            mediaPlayer.seekTo((int) ((long) mediaPlayer.getDuration() * bar.getProgress() / 100));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A surface that arrives after prepare is handed to the running MediaPlayer here.
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            // Detaches the player from the surface before releasing it. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /** Leaving the window for good (not for a screen switch) releases the player. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Moves between the layout and fullscreen also detach the view; switchingScreen keeps them
        // from stopping playback.
        if (!switchingScreen) {
            release();
        }
    }

    private TextView text(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int dp(int value) {
        // Rounds to whole pixels; e.g. at density 2.625, dp(44) is 115.5, which rounds to 116.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
