/*
 * Stand-in for WeChat's pay server, which can't be reached here. It runs on 127.0.0.1 and is not
 * the real service: it checks each request's signature (MD5 over the non-empty fields sorted by
 * name, then "&key=" and the merchant key, upper-case hex), creates orders that stay unpaid, and
 * answers order queries with their state. Tests route the pay hosts to it.
 */
package com.garvalio.fm.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads each request body as flat XML, recomputes the signature from those fields with the
 * merchant key and compares it with their sign field. With a matching sign, a path ending in
 * orderquery looks up the prepay_id stored under the out_trade_no asked, and any other path stores
 * a fresh prepay_id under that out_trade_no, replacing an earlier one. Answers go back as
 * CDATA-wrapped XML in field-name order, with no sign of their own.
 */
public class WxPayServer extends LocalServer {
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL);

    private final String key;
    /** Orders by out_trade_no: their prepay_id. */
    private final Map<String, String> orders = new HashMap<>();

    /** Starts on a free port of 127.0.0.1; key is the merchant's API key. */
    public WxPayServer(String key) throws IOException {
        super("/");
        this.key = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parse(read(exchange.getRequestBody()));
        Map<String, String> answer = new TreeMap<>();
        if (!sign(fields).equals(fields.get("sign"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "invalid sign");
        } else if (exchange.getRequestURI().getPath().endsWith("orderquery")) {
            answer.put("return_code", "SUCCESS");
            String prepayId = orders.get(fields.get("out_trade_no"));
            if (prepayId == null) {
                answer.put("result_code", "FAIL");
                answer.put("err_code", "ORDERNOTEXIST");
            } else {
                answer.put("result_code", "SUCCESS");
                answer.put("out_trade_no", fields.get("out_trade_no"));
                answer.put("trade_state", "NOTPAY");
            }
        } else {
            String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
            orders.put(fields.get("out_trade_no"), prepayId);
            answer.put("return_code", "SUCCESS");
            answer.put("result_code", "SUCCESS");
            answer.put("trade_type", fields.get("trade_type"));
            answer.put("prepay_id", prepayId);
        }
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : answer.entrySet()) {
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        send(exchange, 200, xml.append("</xml>").toString());
    }

    private String sign(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String xml) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(xml);
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
