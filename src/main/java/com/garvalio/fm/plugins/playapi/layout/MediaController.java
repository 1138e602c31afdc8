/*
 * Builds the bottom bar left to right in the order its views are added: play button, position
 * text, a seek bar that takes the spare width, length text and the page button. Clicks go to the
 * SuperVideoPlayer given to the constructor. The player pushes state back through setPlaying,
 * setProgress and setPageType. Seek bar units are whole seconds in both directions.
 */
package com.garvalio.fm.plugins.playapi.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** The player's bottom bar: play/pause, position, seek bar, length and expand/shrink. */
public class MediaController extends LinearLayout {
    public enum PageType {
        SHRINK, EXPAND
    }

    private final TextView playButton;
    private final TextView position;
    private final TextView length;
    private final SeekBar seekBar;
    private final TextView pageButton;

    MediaController(Context context, final SuperVideoPlayer player) {
        super(context);
        setBackgroundColor(0x99000000);
        setGravity(Gravity.CENTER_VERTICAL);
        playButton = MediaToolbar.button(context, "Play", new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.togglePlay();
            }
        });
        addView(playButton);
        position = time(context);
        seekBar = new SeekBar(context);
        // Only drags by the user seek. setProgress also moves the bar and fires this listener with
        // fromUser false, which must not feed back into the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    player.setSeek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Width 0 with weight 1 lets the seek bar fill whatever the fixed-width items leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        length = time(context);
        pageButton = MediaToolbar.button(context, "", new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.switchPageType();
            }
        });
        addView(pageButton);
        setPageType(PageType.SHRINK);
    }

    /**
     * Adds the new text view itself, so where this call sits in the constructor decides where the
     * view sits in the bar.
     */
    private TextView time(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setText(format(0));
        addView(view);
        return view;
    }

    private static String format(float seconds) {
        // The cast applies before the division, so 125.7 becomes 125 and shows as 02:05. Minutes
        // above 99 just widen the text, so 6000 gives 100:00.
        return String.format(Locale.US, "%02d:%02d", (int) seconds / 60, (int) seconds % 60);
    }

    void setPlaying(boolean playing) {
        playButton.setText(playing ? "Pause" : "Play");
    }

    /** Position and length in seconds. */
    void setProgress(float time, float all) {
        position.setText(format(time));
        length.setText(format(all));
        // Fractions are dropped, so a 90.8-second video gets a max of 90 and the bar moves in
        // one-second steps.
        seekBar.setMax((int) all);
        seekBar.setProgress((int) time);
    }

    void setPageType(PageType type) {
        // The label names the switch to be made, not the current state: in EXPAND it reads Shrink.
        pageButton.setText(type == PageType.EXPAND ? "Shrink" : "Expand");
    }
}
