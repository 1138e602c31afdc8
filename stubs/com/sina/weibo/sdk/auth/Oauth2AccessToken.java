/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String uid;
    private final String token;
    private final String refreshToken;
    private final long expiresTime;

    public Oauth2AccessToken(String uid, String token, String refreshToken, long expiresTime) {
        this.uid = uid;
        this.token = token;
        this.refreshToken = refreshToken;
        this.expiresTime = expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
