package com.garvalio.fm.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plug-in: the page calls its methods by {@link #name()} and method name through the launcher.
 */
public abstract class PluginBase {
    protected static final String TAG = "fm";

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    /** The hosting activity, set by the launcher before any ActivityEvent runs. */
    protected Activity context;

    public abstract String name();

    public interface AsyncBlock {
        void run() throws Throwable;
    }

    public interface SyncBlock {
        String run() throws Throwable;
    }

    /** Runs the block on a worker thread. */
    protected void async(AsyncBlock block, PluginResponse response) {
        WORKERS.execute(guard(block, response));
    }

    /** Runs the block on the UI thread. */
    protected void async(PluginResponse response, AsyncBlock block) {
        context.runOnUiThread(guard(block, response));
    }

    /** Runs the block in the caller's thread and returns its answer. */
    protected String sync(SyncBlock block, PluginResponse response) {
        try {
            return block.run();
        } catch (Throwable e) {
            fail(e, response);
            return null;
        }
    }

    /** Runs the block on the UI thread, waits for it and returns its answer. */
    protected String sync(final PluginResponse response, final SyncBlock block) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return sync(block, response);
        }
        FutureTask<String> task = new FutureTask<>(new java.util.concurrent.Callable<String>() {
            @Override
            public String call() {
                return sync(block, response);
            }
        });
        context.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            fail(e, response);
            return null;
        }
    }

    private Runnable guard(final AsyncBlock block, final PluginResponse response) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    block.run();
                } catch (Throwable e) {
                    fail(e, response);
                }
            }
        };
    }

    private void fail(Throwable e, PluginResponse response) {
        FmLog.e(name() + ": " + e);
        if (response != null) {
            response.onError(e.getMessage());
        }
    }

    protected void requestPermissions(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        ((MainActivity) context).requestPermissions(permissions, requestCode, receiver);
    }

    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        ((MainActivity) context).startActivityForResult(receiver);
    }

    protected void startActivityForResult(android.content.Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    /** Sends an event to the page. */
    protected void onResult(String event, Object data) {
        ((MainActivity) context).sendEvent(event, data);
    }

    protected JSONObject getJSONObject(String[] keys, Object[] values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                json.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    protected int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    protected int getStatusBarHeight() {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** A new page starts loading in the WebView. */
    public void onPageStarted(String url, Bitmap favicon) {
    }
}
