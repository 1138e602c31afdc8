/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    private static Oauth2AccessToken account;

    public SsoHandler(Activity activity) {
    }

    /** Tests only: the user who signs in, or nobody for a null uid. */
    public static void setAccount(String uid, String token, String refreshToken, long expiresTime) {
        account = uid == null ? null : new Oauth2AccessToken(uid, token, refreshToken, expiresTime);
    }

    public void authorize(WbAuthListener listener) {
        if (account == null) {
            listener.cancel();
        } else {
            listener.onSuccess(account);
        }
    }

    /** Results of activities the SDK started: it starts none. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
