/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.WbAppInfo;

public final class WeiboAppManager {
    private WeiboAppManager() {
    }

    public static WeiboAppManager getInstance(Context context) {
        return new WeiboAppManager();
    }

    /** The installed Weibo app: none. */
    public WbAppInfo getWbAppInfo() {
        return null;
    }
}
