/*
 * Hosts the page in a WebView and routes the page's calls to plug-ins looked up by name, invoking
 * the named method by reflection with the request or response objects it declares. Answers and
 * events go back as JavaScript run on the UI thread. Lifecycle calls are forwarded to the
 * ActivityEvent hooks collected right after the plug-ins are built. Permission and activity
 * results are dispatched to receivers registered under their request code.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvalio.fm.plugins.file.FileApi;
import com.garvalio.fm.plugins.network.NetWorkApi;
import com.garvalio.fm.plugins.photo.PhotoApi;
import com.garvalio.fm.plugins.playapi.VideoApi;
import com.garvalio.fm.plugins.push.PushApi;
import com.garvalio.fm.plugins.qq.QQApi;
import com.garvalio.fm.plugins.qrcode.QRCodeApi;
import com.garvalio.fm.plugins.weibo.WeiboApi;
import com.garvalio.fm.plugins.weixin.WeiXinApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: a WebView whose page calls plug-ins through the JavascriptInterface "fm":
 * {@code fm.call(plugin, method, jsonArgs, callbackId)}. Answers reach the page as
 * {@code fmResponse(callbackId, "success" | "error" | "progress", data)} and events as
 * {@code fmEvent(name, data)}. The page to load is the data URI of the starting intent.
 */
public class MainActivity extends Activity {
    /**
     * Keyed by each plug-in's name(), so a later plug-in with the same name replaces an earlier
     * one. Insertion order is kept, so onPageStarted reaches plug-ins in construction order.
     */
    private final Map<String, PluginBase> plugins = new LinkedHashMap<>();
    /**
     * Holds one receiver per request code; registering another under the same code replaces the
     * first.
     */
    private final SparseArray<ActivityEvent.ActivityReceiver> activityReceivers = new SparseArray<>();
    /**
     * Several receivers may wait on one request code, and all of them are told the single outcome.
     */
    private final SparseArray<List<Permission.PermissionReceiver>> permissionReceivers = new SparseArray<>();
    /**
     * The hooks created while the plug-ins were built; it stays null until onCreate collects them.
     */
    private List<ActivityEvent> events;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the plug-ins are built, so anything they log is also broadcast.
        FmLog.context = getApplicationContext();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (PluginBase plugin : plugins.values()) {
                    plugin.onPageStarted(url, favicon);
                }
            }
        });
        // The page sees this object as "fm" and can reach only its methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(this, "fm");
        setContentView(webView);
        // context is set only after each constructor returns, so a plug-in constructor cannot use
        // it yet.
        for (PluginBase plugin : new PluginBase[]{new FileApi(), new NetWorkApi(), new PhotoApi(), new VideoApi(), new PushApi(), new QQApi(), new QRCodeApi(), new WeiboApi(), new WeiXinApi()}) {
            plugin.context = this;
            plugins.put(plugin.name(), plugin);
        }
        // Must follow plug-in construction: collect takes every ActivityEvent created since the
        // last collect, including those made in plug-in constructors, and resets the static list.
        events = ActivityEvent.collect();
        for (ActivityEvent event : events) {
            event.onCreate();
        }
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    /** The page's call of a plug-in method; a String that the method returns is the direct answer. */
    @JavascriptInterface
    public String call(String plugin, String method, String args, String callback) {
        // Built first so that any failure below, even an unknown plug-in, is reported to the
        // page's callback.
        PluginResponse response = new PluginResponse(this, callback);
        try {
            PluginBase target = plugins.get(plugin);
            if (target == null) {
                throw new NoSuchMethodException(plugin);
            }
            // Null or empty args become an empty object; malformed JSON throws JSONException,
            // which is caught below and sent as an error.
            PluginRequest request = new PluginRequest(args == null || args.isEmpty() ? new JSONObject() : new JSONObject(args));
            // Only methods declared on the plug-in's own class are searched, not inherited ones.
            // The first one that matches the name and an accepted parameter form is invoked.
            for (Method m : target.getClass().getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(method) || !isCallable(types)) {
                    continue;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each slot receives an object chosen by its type; for example,
                    // (PluginRequest, PluginResponse) gets {request, response}.
                    values[i] = types[i] == PluginRequest.class ? request : response;
                }
                // Allows private and protected plug-in methods to be invoked.
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                // A void or non-String result gives null, so the page gets no direct answer and
                // relies on the callback.
                return result instanceof String ? (String) result : null;
            }
            throw new NoSuchMethodException(plugin + "." + method);
        } catch (InvocationTargetException e) {
            // The cause is the plug-in's own exception, and its message, which may be null, is
            // what the page receives.
            FmLog.e(plugin + "." + method + ": " + e.getCause());
            response.onError(e.getCause().getMessage());
        } catch (Exception e) {
            FmLog.e(plugin + "." + method + ": " + e);
            response.onError(e.toString());
        }
        return null;
    }

    /** The four forms: (), (PluginRequest), (PluginResponse), (PluginRequest, PluginResponse). */
    private static boolean isCallable(Class<?>[] types) {
        // Two parameters are accepted only in the order request, then response.
        if (types.length == 2) {
            return types[0] == PluginRequest.class && types[1] == PluginResponse.class;
        }
        return types.length == 0 || types.length == 1
                && (types[0] == PluginRequest.class || types[0] == PluginResponse.class);
    }

    void respond(String callback, String status, Object data) {
        // Example: respond("7", "success", "ok") runs fmResponse("7","success","ok") in the page.
        evaluate("fmResponse", new JSONArray().put(callback).put(status).put(wrap(data)));
    }

    void sendEvent(String event, Object data) {
        evaluate("fmEvent", new JSONArray().put(event).put(wrap(data)));
    }

    private static Object wrap(Object data) {
        // A request is sent as its JSON arguments. Anything else goes through JSONObject.wrap,
        // which turns maps, collections and arrays into JSON and null into JSON null.
        return data instanceof PluginRequest ? ((PluginRequest) data).getArgs() : JSONObject.wrap(data);
    }

    private void evaluate(String function, JSONArray args) {
        String json = args.toString();
        // Dropping the array's brackets leaves a comma-separated list of JSON literals, so ["a",1]
        // becomes fn("a",1).
        final String script = function + "(" + json.substring(1, json.length() - 1) + ")";
        // evaluateJavascript must run on the UI thread, while call and plug-in workers may run on
        // other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    void requestPermissions(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        // The receiver is answered at once, without a system request, only when every permission
        // is already granted; an empty array counts as granted.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            receiver.onRequestPermissionsResult(true);
            return;
        }
        synchronized (permissionReceivers) {
            List<Permission.PermissionReceiver> waiting = permissionReceivers.get(requestCode);
            if (waiting == null) {
                waiting = new ArrayList<>();
                permissionReceivers.put(requestCode, waiting);
            }
            waiting.add(receiver);
        }
        // This is the two-argument Activity.requestPermissions, which asks the system; the answer
        // arrives in onRequestPermissionsResult.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as for an interrupted request, counts as denied; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        List<Permission.PermissionReceiver> waiting;
        synchronized (permissionReceivers) {
            waiting = permissionReceivers.get(requestCode);
            // Removed before the receivers run, so each receiver is told once and may register
            // again under the same code.
            permissionReceivers.remove(requestCode);
        }
        if (waiting != null) {
            for (Permission.PermissionReceiver receiver : waiting) {
                receiver.onRequestPermissionsResult(granted);
            }
        }
    }

    void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        synchronized (activityReceivers) {
            // Registered before the activity starts, so the result always finds its receiver.
            activityReceivers.put(receiver.requestCode, receiver);
        }
        startActivityForResult(receiver.intent, receiver.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityEvent.ActivityReceiver receiver;
        synchronized (activityReceivers) {
            receiver = activityReceivers.get(requestCode);
            // Removed so each receiver gets one result; results for codes with no receiver are
            // ignored.
            activityReceivers.remove(requestCode);
        }
        if (receiver != null) {
            receiver.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hooks are called in the order they were created.
        for (ActivityEvent event : events) {
            event.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityEvent event : events) {
            event.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityEvent event : events) {
            event.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // events is set only in onCreate, so these forwards need onCreate to have run.
        super.onDestroy();
        for (ActivityEvent event : events) {
            event.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityEvent event : events) {
            event.onConfigurationChanged(newConfig);
        }
    }
}
