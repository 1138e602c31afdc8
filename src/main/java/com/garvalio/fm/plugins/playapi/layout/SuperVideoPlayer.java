/*
 * Stacks a surface, the top and bottom bars, a centred prompt and the speed panel. It plays the
 * URL set by setPlayUrl when loadVideo is called; playFileID clears the URL, so a later loadVideo
 * plays nothing. Each load creates a MediaPlayer and onDestroy releases it, while the prepared
 * flag gates the calls into it. surfaceReady lets the display be attached whether the surface or
 * the player comes first. Once prepared, a self-reposting runnable refreshes the bottom bar twice
 * a second and the bars hide after three seconds. Controls report through VideoPlayCallbackImpl
 * and playOverListener, whose pause and resume are expected to call onPause and onResume.
 */
package com.garvalio.fm.plugins.playapi.layout;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.plugins.playapi.tx.TXPlayerAuthParam;
import com.garvalio.fm.plugins.playapi.util.VodRspData;
import com.tencent.rtmp.TXPlayerAuthBuilder;

/**
 * The video player: a URL played with MediaPlayer on a surface, a MediaToolbar on top, a
 * MediaController at the bottom, the MoreSettingPanel of speeds and a prompt text.
 */
public class SuperVideoPlayer extends RelativeLayout implements SurfaceHolder.Callback {
    public interface VideoPlayCallbackImpl {
        void onCloseVideo();

        void onSwitchPageType();

        void onPlayFinish();

        void onBack();

        void onLoadVideoInfo(VodRspData vodRspData);
    }

    /**
     * play() when playback ends, pause()/resume() when the player's own controls pause or resume
     * it (the listener then calls onPause/onResume), playseek() once the video can seek.
     */
    public interface playOverListener {
        void play();

        void pause();

        void resume();

        void playseek();
    }

    private final SurfaceView surface;
    private final MediaToolbar toolbar;
    private final MediaController controller;
    private final MoreSettingPanel panel;
    private final TextView prompt;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next onDestroy. Only onDestroy sets player to null, and
     * it also clears this flag, so prepared implies player is not null.
     */
    private boolean prepared;
    private boolean surfaceReady;
    private boolean autoHide = true;
    private String url;
    private TXPlayerAuthParam vodInfo;
    private VideoPlayCallbackImpl callback;
    private playOverListener overListener;

    /**
     * Posts itself again every 500 ms until stopUpdateTimer or onDestroy removes it.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            controller.setProgress(getTime(), allTime());
            postDelayed(this, 500);
        }
    };

    private final Runnable hideBars = new Runnable() {
        @Override
        public void run() {
            setBarsVisible(false);
        }
    };

    public SuperVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        // Children draw in the order added, so the surface goes first and the panel last, on top
        // of everything.
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams top = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        top.addRule(ALIGN_PARENT_TOP);
        toolbar = new MediaToolbar(context, this);
        addView(toolbar, top);
        controller = new MediaController(context, this);
        LayoutParams bottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottom.addRule(ALIGN_PARENT_BOTTOM);
        addView(controller, bottom);
        prompt = new TextView(context);
        prompt.setTextColor(Color.WHITE);
        prompt.setVisibility(GONE);
        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        center.addRule(CENTER_IN_PARENT);
        addView(prompt, center);
        panel = new MoreSettingPanel(context, this);
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        right.addRule(ALIGN_PARENT_RIGHT);
        right.addRule(CENTER_VERTICAL);
        addView(panel, right);
        // A tap anywhere on the player that no child consumes brings the bars back.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBarsVisible(true);
            }
        });
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl callback) {
        this.callback = callback;
    }

    public void playOver(playOverListener listener) {
        this.overListener = listener;
    }

    /** The speed panel. */
    public MoreSettingPanel getSettingPanel() {
        return panel;
    }

    /** The bottom bar. */
    public View getBottomBar() {
        return controller;
    }

    public void setPageType(MediaController.PageType type) {
        controller.setPageType(type);
    }

    public void addVodInfo(TXPlayerAuthParam param) {
        vodInfo = param;
    }

    /** A Tencent cloud file id can't be resolved to a URL here: nothing is played. */
    public void playFileID(TXPlayerAuthBuilder builder) {
        // vodInfo appears only in the log line.
        url = null;
        FmLog.e("file id " + builder.getFileId() + " of " + vodInfo + " needs Tencent's video service");
    }

    public void setPlayUrl(String url) {
        this.url = url;
    }

    public void setAutoHideController(boolean autoHide) {
        this.autoHide = autoHide;
    }

    /** Loads the URL and plays it once prepared. */
    public void loadVideo() {
        // Releases any earlier player and resets prepared first, so loading again starts from a
        // fresh MediaPlayer. With no URL, the player stays torn down.
        onDestroy();
        if (url == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                controller.setPlaying(true);
                post(updater);
                if (autoHide) {
                    postDelayed(hideBars, 3000);
                }
                if (overListener != null) {
                    // Runs after start, so the host can seek to a saved position once seeking
                    // works.
                    overListener.playseek();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.setPlaying(false);
                if (overListener != null) {
                    // The listener hears of the end before the callback does.
                    overListener.play();
                }
                if (callback != null) {
                    callback.onPlayFinish();
                }
            }
        });
        try {
            player.setDataSource(url);
            if (surfaceReady) {
                player.setDisplay(surface.getHolder());
            }
            player.prepareAsync();
        } catch (Exception e) {
            FmLog.e("can't play " + url + ": " + e);
        }
    }

    public void onDestroy() {
        stopUpdateTimer();
        removeCallbacks(hideBars);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void onPause() {
        if (isPlaying()) {
            player.pause();
            controller.setPlaying(false);
        }
    }

    public void onResume() {
        // Resumes only a prepared player that is stopped. The updater is posted again because
        // stopUpdateTimer may have removed it.
        if (prepared && !player.isPlaying()) {
            player.start();
            controller.setPlaying(true);
            post(updater);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void setSeek(float seconds) {
        if (prepared) {
            // Converts seconds to milliseconds: 12.5 becomes 12500.
            player.seekTo((int) (seconds * 1000));
        }
    }

    public void stopUpdateTimer() {
        removeCallbacks(updater);
    }

    /** The position in seconds. */
    public float getTime() {
        // Converts milliseconds to seconds: 83500 becomes 83.5. Before preparation, both this and
        // allTime report 0.
        return prepared ? player.getCurrentPosition() / 1000f : 0;
    }

    /** The length in seconds. */
    public float allTime() {
        return prepared ? player.getDuration() / 1000f : 0;
    }

    /** Shows the prompt and the try-see time on the player; a prompt of "false" hides them. */
    public void setText(String promptText, String trySeeTime) {
        // Only the exact text false hides the prompt, and the text is set either way.
        // setText("Trial", "30") shows Trial 30.
        prompt.setVisibility("false".equals(promptText) ? GONE : VISIBLE);
        prompt.setText(promptText + " " + trySeeTime);
    }

    void setSpeed(float speed) {
        if (prepared) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * Without a playOverListener the button does nothing. An unprepared player counts as not
     * playing, so the listener's resume is called.
     */
    void togglePlay() {
        if (overListener == null) {
            return;
        }
        if (isPlaying()) {
            overListener.pause();
        } else {
            overListener.resume();
        }
    }

    void switchPageType() {
        if (callback != null) {
            callback.onSwitchPageType();
        }
    }

    void back() {
        if (callback != null) {
            callback.onBack();
        }
    }

    private void setBarsVisible(boolean visible) {
        // INVISIBLE keeps the bars' space in the layout, so hiding them doesn't move the other
        // children.
        int visibility = visible ? VISIBLE : INVISIBLE;
        toolbar.setVisibility(visibility);
        controller.setVisibility(visibility);
        // Removing the pending hide first makes each tap restart the three-second count instead of
        // queuing another. Bars shown while paused stay up.
        if (visible && autoHide && isPlaying()) {
            removeCallbacks(hideBars);
            postDelayed(hideBars, 3000);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With this flag, loadVideo attaches the display when the surface came first, and this
        // method attaches it when the player came first.
        surfaceReady = true;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (player != null) {
            // Detaching keeps the player from drawing to a surface that is going away; the next
            // surfaceCreated attaches the new one.
            player.setDisplay(null);
        }
    }
}
