package com.garvalio.fm.plugins.playapi.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The player's top bar: back, the title and the button that opens the speed panel. */
public class MediaToolbar extends LinearLayout {
    /** The toolbar of the player that is shown now. */
    private static MediaToolbar shown;

    private final TextView title;

    MediaToolbar(Context context, final SuperVideoPlayer player) {
        super(context);
        setBackgroundColor(0x99000000);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(button(context, "Back", new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.back();
            }
        }));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(button(context, "Speed", new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.getSettingPanel().setVisibility(VISIBLE);
            }
        }));
        shown = this;
    }

    static TextView button(Context context, String text, OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setPadding(24, 16, 24, 16);
        button.setOnClickListener(listener);
        return button;
    }

    /** Sets the shown player's title; mode tells why: 0 a new video, 1 landscape, 2 portrait. */
    public static void updateTitle(String title, int mode) {
        if (shown != null) {
            shown.title.setText(title);
        }
    }
}
