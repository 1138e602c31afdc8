/*
 * Stand-in for WeChat's sign-in server (api.weixin.qq.com), which can't be reached here. It runs on
 * 127.0.0.1 and is not the real service; it signs nobody in: /sns/oauth2/access_token trades the
 * app's id and secret and a code for an access token only when a test added an account with that
 * code (each code once), and /sns/userinfo answers the profile of the account that the access
 * token was issued to, when the openid asked is that account's. Anything else answers an errcode
 * and errmsg. Tests route the host to it.
 */
package com.garvalio.fm.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WxAuthServer extends LocalServer {
    private final String appId, secret;
    /** Profiles of the accounts by the code that signs each in, then by their access token. */
    private final Map<String, JSONObject> codes = new HashMap<>(), tokens = new HashMap<>();

    /** Starts on a free port of 127.0.0.1 for the app with this id and secret. */
    public WxAuthServer(String appId, String secret) throws IOException {
        super("/");
        this.appId = appId;
        this.secret = secret;
    }

    /** An account that code signs in once. */
    public void addAccount(String code, String openid, String nickname) throws JSONException {
        codes.put(code, new JSONObject().put("openid", openid).put("nickname", nickname));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            if (path.equals("/sns/oauth2/access_token")) {
                JSONObject account = !appId.equals(query.get("appid")) || !secret.equals(query.get("secret"))
                        || !"authorization_code".equals(query.get("grant_type")) ? null : codes.remove(query.get("code"));
                if (account == null) {
                    answer = new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, account);
                    answer = new JSONObject().put("access_token", token).put("expires_in", 7200)
                            .put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
                            .put("openid", account.getString("openid")).put("scope", "snsapi_userinfo");
                }
            } else if (path.equals("/sns/userinfo") && tokens.containsKey(query.get("access_token"))
                    && tokens.get(query.get("access_token")).getString("openid").equals(query.get("openid"))) {
                answer = tokens.get(query.get("access_token"));
            } else {
                answer = new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString());
    }
}
