/*
 * Stand-in for the QQ SDK's Tencent class, a sign-in and share service that is not served here.
 * It is not the SDK: QQ is never installed, and it signs nobody in unless a test's own call of
 * setAccount names the QQ user. Login then completes with that account's token JSON, and
 * request("user/get_user_info", ...) answers its profile to that token; otherwise login is
 * cancelled. A share answers the listener with the fields it was given, as JSON.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static JSONObject account;

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** Tests only: the user signed in to QQ, or nobody for a null openId. */
    public static void setAccount(String openId, String accessToken, int expiresIn, String nickname) throws JSONException {
        account = openId == null ? null : new JSONObject().put("openid", openId).put("access_token", accessToken)
                .put("expires_in", expiresIn).put("nickname", nickname);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        if (account == null) {
            listener.onCancel();
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", account.getString("openid"))
                    .put("access_token", account.getString("access_token")).put("expires_in", account.getInt("expires_in")));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, IUiListener listener) {
        JSONObject given = new JSONObject();
        try {
            for (String key : params.keySet()) {
                given.put(key, JSONObject.wrap(params.get(key)));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
            return;
        }
        listener.onComplete(given);
    }

    /** Results of activities the SDK started: it starts none, so none is its own. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** The Graph API: user/get_user_info answers the profile of the signed-in account to its token. */
    public JSONObject request(String graphPath, Bundle params, String httpMethod) throws JSONException {
        if ("user/get_user_info".equals(graphPath) && account != null
                && account.getString("openid").equals(params.getString("openid"))
                && account.getString("access_token").equals(params.getString("access_token"))) {
            return new JSONObject().put("ret", 0).put("nickname", account.getString("nickname"));
        }
        return new JSONObject().put("ret", 100030).put("msg", "not signed in");
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
