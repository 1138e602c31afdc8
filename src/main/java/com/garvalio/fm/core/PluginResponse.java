/*
 * Carries one page callback id and turns success, error and progress answers into launcher
 * responses for that id. The overloads that take a Cancelable drop the answer once that request is
 * cancelled.
 */
package com.garvalio.fm.core;

import org.xutils.common.Callback;

/**
 * The answer channel of one page call, keyed by the page's callback id.
 */
public class PluginResponse {
    private final MainActivity host;
    private final String callback;

    PluginResponse(MainActivity host, String callback) {
        this.host = host;
        this.callback = callback;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * Always delivers, because no Cancelable is checked.
     */
    public void onSuccess(Object data) {
        host.respond(callback, "success", data);
    }

    public void onError(Object data) {
        host.respond(callback, "error", data);
    }

    public void onSuccess(Object data, Callback.Cancelable cancelable) {
        respond("success", data, cancelable);
    }

    public void onError(Object data, Callback.Cancelable cancelable) {
        respond("error", data, cancelable);
    }

    public void onProgress(Object data, Callback.Cancelable cancelable) {
        respond("progress", data, cancelable);
    }

    /** A request that was cancelled answers nothing more. */
    private void respond(String status, Object data, Callback.Cancelable cancelable) {
        // A null cancelable means there is no request to check, so the answer is sent.
        if (cancelable == null || !cancelable.isCancelled()) {
            host.respond(callback, status, data);
        }
    }
}
