package com.garvalio.fm.plugins.playapi.util;

import android.content.Context;

/** Screen sizes in pixels and dp conversion. */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
