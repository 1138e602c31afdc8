/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    /** The intent that hands a message to the Weibo app; the extras are those of WeiboMultiMessage. */
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** The Weibo app's answer: an int, one of the RESULT_ values. */
    public static final String EXTRA_RESULT = "_weibo_resp_errcode";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        activity.startActivity(new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtras(message.toBundle()));
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        switch (intent.getIntExtra(EXTRA_RESULT, RESULT_FAIL)) {
            case RESULT_OK:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
        }
    }
}
