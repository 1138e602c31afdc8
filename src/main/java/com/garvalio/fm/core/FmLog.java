/*
 * Writes each message to the Android error or info log under the tag "fm". Once a context is set,
 * it also broadcasts the message so other components can pick up log lines.
 */
package com.garvalio.fm.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Logs a line and broadcasts it with {@link #ACTION} and the extras "tag" and "message". */
public final class FmLog {
    public static final String ACTION = "com.garvalio.fm.LOG";
    private static final String TAG = "fm";
    /**
     * Null until the launcher sets it, and broadcasts are skipped until then.
     */
    static Context context;

    private FmLog() {
    }

    public static void e(String message) {
        // String.valueOf turns a null message into the text "null" for the log.
        Log.e(TAG, String.valueOf(message));
        broadcast(message);
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
        broadcast(message);
    }

    private static void broadcast(String message) {
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION).putExtra("tag", TAG).putExtra("message", message));
        }
    }
}
