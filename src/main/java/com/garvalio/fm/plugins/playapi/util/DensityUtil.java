/*
 * Reads the current display's width and height in pixels from the context's resources, returned as
 * floats for callers that compute with them.
 */
package com.garvalio.fm.plugins.playapi.util;

import android.content.Context;

/** Screen sizes in pixels. */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
