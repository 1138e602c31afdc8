package com.garvalio.fm.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page side of the launcher in tests: calls through its bridge and reads what it evaluates. */
public class Page {
    /** Keeps every script the launcher evaluates. Tests that use Page name it in @Config(shadows). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int calls;

    public Page() {
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Routes https requests for host to http://127.0.0.1:port, the URL in the code unchanged. The
     * routes live in system properties, as the handler factory is set once for the whole JVM.
     */
    public static synchronized void route(String host, int port) {
        System.setProperty("fm.route." + host, "127.0.0.1:" + port);
        if (System.getProperty("fm.route") == null) {
            System.setProperty("fm.route", "set");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return !"https".equals(protocol) ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            String to = System.getProperty("fm.route." + u.getHost());
                            if (to == null) {
                                throw new IOException("no route to " + u.getHost());
                            }
                            return new URL("http://" + to + u.getFile()).openConnection();
                        }
                    };
                }
            });
        }
    }

    /** Writes a size x size picture of random pixels, which compresses badly, as a PNG. */
    public static java.io.File noise(java.io.File file, int size) throws IOException {
        android.graphics.Bitmap noise = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(size);
        for (int i = 0; i < size * size; i++) {
            noise.setPixel(i % size, i / size, random.nextInt() | 0xff000000);
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            noise.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public WebView webView() {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls plug-in.method with JSON args; returns the callback id. */
    public String call(String plugin, String method, String args) {
        String callback = "cb" + (++calls);
        activity.call(plugin, method, args, callback);
        return callback;
    }

    /** Calls and returns the direct answer. */
    public String direct(String plugin, String method, String args) {
        return activity.call(plugin, method, args, "cb" + (++calls));
    }

    /** The first count answers or events of key, running the UI thread for up to 10 s till they come. */
    public List<JSONArray> waitFor(String function, String key, int count) {
        long end = System.currentTimeMillis() + 10000;
        List<JSONArray> found;
        while ((found = find(function, key)).size() < count && System.currentTimeMillis() < end) {
            pump();
        }
        return found;
    }

    /** The final answer [callback, status, data] of a call, or null when none came in 10 s. */
    public JSONArray answer(String callback) {
        long end = System.currentTimeMillis() + 10000;
        do {
            pump();
            for (JSONArray a : find("fmResponse", callback)) {
                if (!"progress".equals(a.optString(1))) {
                    return a;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs what waits on the UI thread, then gives worker threads a moment. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Object result(String callback) {
        JSONArray a = answer(callback);
        return a == null ? null : a.opt(1).equals("success") ? a.opt(2) : "error:" + a.opt(2);
    }

    /** Answers and events already delivered: [key, ...] of function, key being callback id or event name. */
    public List<JSONArray> find(String function, String key) {
        List<JSONArray> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(function + "(")) {
                try {
                    JSONArray a = new JSONArray("[" + script.substring(function.length() + 1, script.length() - 1) + "]");
                    if (a.getString(0).equals(key)) {
                        found.add(a);
                    }
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
        }
        return found;
    }
}
