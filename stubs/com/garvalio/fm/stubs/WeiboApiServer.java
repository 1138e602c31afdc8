/*
 * Stand-in for Weibo's open API server (api.weibo.com), which can't be reached here. It runs on
 * 127.0.0.1 and is not the real service: GET /2/users/show.json answers the profile of the uid
 * asked when the access_token is that user's, and an error otherwise. Tests route the host to it.
 */
package com.garvalio.fm.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApiServer extends LocalServer {
    /** Users by uid: their token and screen name. */
    private final Map<String, String[]> users = new HashMap<>();

    public WeiboApiServer() throws IOException {
        super("/2/users/show.json");
    }

    public void addUser(String uid, String token, String screenName) {
        users.put(uid, new String[]{token, screenName});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String[] user = users.get(query.get("uid"));
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (user != null && user[0].equals(query.get("access_token"))) {
                answer.put("id", Long.parseLong(query.get("uid"))).put("idstr", query.get("uid")).put("screen_name", user[1]);
            } else {
                status = 400;
                answer.put("error", "invalid_access_token").put("error_code", 21332);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, status, answer.toString());
    }
}
