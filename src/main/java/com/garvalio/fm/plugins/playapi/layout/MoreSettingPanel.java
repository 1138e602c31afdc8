/*
 * A vertical column of speed buttons, hidden until the toolbar's Speed button shows it. Choosing
 * one passes the parsed speed to the player, hides the panel again and hands the listener the
 * speed text without its x, such as 1.25.
 */
package com.garvalio.fm.plugins.playapi.layout;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** The panel of playback speeds: choosing one sets it on the player and reports it. */
public class MoreSettingPanel extends LinearLayout {
    public interface getspeedListener {
        void setspeed(String speed);
    }

    private getspeedListener listener;

    MoreSettingPanel(Context context, final SuperVideoPlayer player) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC000000);
        for (final String speed : new String[]{"0.5", "1.0", "1.25", "1.5", "2.0"}) {
            addView(MediaToolbar.button(context, speed + "x", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player ignores the speed until its video is prepared, but the panel
                    // still hides and reports the choice.
                    player.setSpeed(Float.parseFloat(speed));
                    setVisibility(INVISIBLE);
                    if (listener != null) {
                        listener.setspeed(speed);
                    }
                }
            }));
        }
        setVisibility(INVISIBLE);
    }

    public void getspeed(getspeedListener listener) {
        this.listener = listener;
    }
}
