package com.garvalio.fm.core;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity lifecycle hooks for plug-ins. Each one registers itself when constructed; the launcher
 * collects those made while it creates its plug-ins and forwards its lifecycle to them.
 */
public abstract class ActivityEvent {
    private static List<ActivityEvent> created = new ArrayList<>();

    public ActivityEvent() {
        synchronized (ActivityEvent.class) {
            created.add(this);
        }
    }

    static synchronized List<ActivityEvent> collect() {
        List<ActivityEvent> events = created;
        created = new ArrayList<>();
        return events;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Waits for the result of the activity that {@code intent} starts with {@code requestCode}. */
    public abstract static class ActivityReceiver {
        final Intent intent;
        final int requestCode;

        public ActivityReceiver(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
