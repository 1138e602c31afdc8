/*
 * Stand-in for Weibo's open API server (api.weibo.com), which can't be reached here. It runs on
 * 127.0.0.1 and is not the real service: GET /2/users/show.json answers the profile of the uid
 * asked when the access_token is that user's, and an error otherwise. Tests route the host to it.
 */
package com.garvalio.fm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApiServer implements HttpHandler {
    private final HttpServer server;
    /** Users by uid: their token and screen name. */
    private final Map<String, String[]> users = new HashMap<>();

    public WeiboApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/users/show.json", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String uid, String token, String screenName) {
        users.put(uid, new String[]{token, screenName});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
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
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
