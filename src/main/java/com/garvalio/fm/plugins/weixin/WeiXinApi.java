/*
 * Connects a plugin host to the WeChat open SDK for sharing messages, OAuth sign-in, payment
 * requests and payment orders. On activity creation, initSDK reads the app id and secret from
 * manifest meta-data and registers the SDK handle, which every later call uses. The share methods
 * each build a WXMediaMessage and hand it to sendMessage. Sign-in has two parts: sendAuthority
 * stores its callback, and the broadcast receiver later reads the returned code and runs signIn,
 * which chains getToken, getUserInfo and parseAnswer through request. order and orderQuery sign
 * their parameters, post them as XML on the async block and parse the XML reply into a
 * PluginRequest.
 */
package com.garvalio.fm.plugins.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class WeiXinApi extends PluginBase {
    @Override
    public String name() {
        return "fm.weixin";
    }
    /**
     * initSDK fills appId and appSecret from meta-data, and the receiver's action names and every
     * token request use them; prepay_id keeps the prepay id from the last successful order.
     */
    private String appId , appSecret, cipherKey ,mch_id,prepay_id ,out_trade_no;
    private IWXAPI api;
    /**
     * authorityCallback holds the pending sign-in response from sendAuthority until the receiver
     * uses it.
     */
    private PluginResponse authorityCallback,payCallback;

    public WeiXinApi() {
        // onCreate must run initSDK before building the filter, because the action names contain
        // appId, which initSDK sets.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                initSDK();
                // Actions are "<package>.<appId>" and "<package>.<appId>.pay"; for example,
                // package com.example.app and app id abc give "com.example.app.abc" and
                // "com.example.app.abc.pay".
                IntentFilter filter = new IntentFilter(WeiXinApi.this.context.getPackageName() + "." + appId);
                filter.addAction(WeiXinApi.this.context.getPackageName() + "." + appId + ".pay");
                WeiXinApi.this.context.registerReceiver(receiver, filter);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Pairs with the registerReceiver call in onCreate, so the receiver is released
                // with the activity.
                WeiXinApi.this.context.unregisterReceiver(receiver);
            }

            private BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the plain action is acted on here; a broadcast on the ".pay" action
                    // passes the filter but fails this equality, so nothing happens for it.
                    String action = context.getPackageName() + "." + appId;
                    if (action.equals(intent.getAction())) {
                        String code = intent.getStringExtra("errCode");
                        Log.e(TAG, "onReceive: "+code );
                        // Every matching broadcast reports its errCode through onResult under
                        // "wechatCallback", whether or not a sign-in is pending.
                        WeiXinApi.this.onResult("wechatCallback",code );
                        // Sign-in runs only when the broadcast carries a code and a callback is
                        // waiting; clearing authorityCallback afterwards means later broadcasts
                        // with a code skip signIn.
                        if (intent.getStringExtra("code") != null && authorityCallback != null) {
                            signIn(intent.getStringExtra("code"), authorityCallback);
                            authorityCallback = null;
                        }
                    }
                }
            };
        };
    }

    /**
     * When the meta-data bundle is missing, getString on null throws; the catch prints it, and
     * createWXAPI still runs with whatever appId then holds.
     */
    private void initSDK() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            appId = bundle.getString("WeixinAppId");
            appSecret = bundle.getString("WeixinAppSecret");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    /**
     * Returns "true" or "false" as text.
     */
    private String isWXInstalled() {
        return getBooleanString(api.isWXAppInstalled());
    }

    /**
     * The authorization result comes back by broadcast, not from sendReq, so callback is only
     * stored here; the returned "true"/"false" says whether sendReq accepted the request, not
     * whether the user agreed.
     */
    private String sendAuthority(PluginResponse callback) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "fmweixin";
        // The transaction is the tag plus the current milliseconds, for example "authority_"
        // followed by the clock value.
        req.transaction = getTransaction("authority");
        authorityCallback = callback;
        return getBooleanString(api.sendReq(req));
    }

    /**
     * Each share method uses its main argument as both title and description by default;
     * sendMessage replaces them with "title"/"description" arguments when they are given.
     */
    private String sendWebPage(PluginRequest args) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = args.getString("url", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpage;
        msg.title = webpage.webpageUrl;
        msg.description = webpage.webpageUrl;
        return sendMessage(args, msg, getTransaction("webPage"));
    }

    private String sendFile(PluginRequest args) {
        WXFileObject file = new WXFileObject();
        file.filePath = args.getString("path", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = file;
        msg.title = file.filePath;
        msg.description = file.filePath;
        return sendMessage(args, msg, getTransaction("file"));
    }

    private String sendVideo(PluginRequest args) {
        WXVideoObject obj = new WXVideoObject();
        obj.videoUrl = args.getString("url", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.description = obj.videoUrl;
        msg.title = obj.videoUrl;
        return sendMessage(args, msg, getTransaction("video"));
    }

    /**
     * When both "path" and "url" are given, both SDK fields are set, but the url block runs
     * second, so its value becomes the title and description.
     */
    private String sendMusic(PluginRequest args) {
        WXMusicObject music = new WXMusicObject();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        if (args.has("path")) {
            File file = new File(args.getString("path", ""));
            music.musicDataUrl = Uri.fromFile(file).toString();
            msg.title = music.musicDataUrl;
            msg.description = music.musicDataUrl;
        }
        if (args.has("url")) {
            music.musicUrl = args.getString("url", "");
            msg.title = music.musicUrl;
            msg.description = music.musicUrl;
        }
        return sendMessage(args, msg, getTransaction("music"));
    }

    /**
     * Only the title is defaulted here; the description stays unset unless a "description"
     * argument is given.
     */
    private String sendText(PluginRequest args) {
        WXTextObject text = new WXTextObject();
        text.text = args.getString("message", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = text;
        msg.title = text.text;
        return sendMessage(args, msg, getTransaction("text"));
    }

    private String sendImage(PluginRequest args) {
        WXImageObject obj = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        obj.imagePath = args.getString("path", "");
        msg.title = obj.imagePath;
        msg.description = obj.imagePath;
        return sendMessage(args, msg, getTransaction("image"));
    }

    /**
     * Every field comes from the arguments except appId, which takes the value initSDK read from
     * the manifest.
     */
    private void pay(PluginRequest args){
        String appid = args.getString("appid", "");
        String partnerid = args.getString("partnerid", "");
        String prepayid = args.getString("prepayid", "");
        String noncestr = args.getString("noncestr", "");
        String sign = args.getString("sign", "");
        String  packageValue  = args.getString("package", "");
        String timestamp = args.getString("timestamp", "");

        Log.e("TAGhahaha", "pay: "+appid+" = " + partnerid + " = " + prepayid + " = " + noncestr+" = " + sign);

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = packageValue;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        // The outcome arrives later through WeChat; this method does not keep or report sendReq's
        // boolean result.
        api.sendReq(req);
    }

    /**
     * Adds the order fields straight into the caller's args, so the request object comes back
     * changed. The reply counts as a success only when it contains prepay_id.
     */
    private void order(PluginRequest args,final PluginResponse callback){
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String host = "https://wxpay.wxutil.com/pub_v2/app/app_pay.php";
                args.put("mch_id", "YOUR_MCH_ID");
                args.put("key", "YOUR_API_KEY");
                args.put("body","测试支付");
                args.put("total_fee", "1");//单位为分
                args.put("notify_url","http://wxpay.wxutil.com/pub_v2/pay/notify.v2.php");
                args.put("appid", appId);
                args.put("nonce_str", generateNonceString());
                // The order number is the local time to the second, for example 20240102030405, so
                // two orders placed in the same second get the same number.
                args.put("out_trade_no",new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                args.put("spbill_create_ip", getIPAddress());
                args.put("trade_type","APP");
                // The signature must be computed after every field is set and before "sign" is
                // added. generateSign also removes "key", so the API key is hashed but never sent
                // in the XML.
                String sign = generateSign(args);
                args.put("sign", sign);

                String xml = generateXml(args);
                System.out.println("_____" + xml);
                URL url = new URL(host);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/xml");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(xml.getBytes());
                outputStream.flush();
                outputStream.close();
                // getInputStream throws for an HTTP error status, which ends the block before
                // either callback method is called.
                InputStream inputStream = connection.getInputStream();
                PluginRequest request = parseXml(inputStream);
                System.out.println("______" + request);
                // The whole parsed reply goes to onError when it has no prepay_id. On success,
                // out_trade_no is copied into the reply so the caller has it for a later query.
                if (request.has("prepay_id")) {
                    prepay_id = request.getString("prepay_id", "");
                    request.put("out_trade_no",args.getString("out_trade_no",""));
                    callback.onSuccess(request);
                }else {
                    callback.onError(request);
                }
            }
        }, callback);
    }

    /**
     * Follows the same sign, post and parse steps as order; a reply counts as a success only when
     * trade_state equals "SUCCESS", and any other state or a missing field goes to onError.
     */
    private void orderQuery(PluginRequest args,final PluginResponse callback){
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String host = "https://api.mch.weixin.qq.com/pay/orderquery";
                args.put("mch_id", "YOUR_QUERY_MCH_ID");
                args.put("appid", "YOUR_WEIXIN_APP_ID");
                args.put("nonce_str", generateNonceString());
                args.put("out_trade_no", "");
                String sign = generateSign(args);
                args.put("sign", sign);

                String xml = generateXml(args);
                System.out.println("_____" + xml);
                URL url = new URL(host);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/xml");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(xml.getBytes());
                outputStream.flush();
                outputStream.close();
                InputStream inputStream = connection.getInputStream();
                PluginRequest request = parseXml(inputStream);
                System.out.println("______" + request);
                if (request.has("trade_state") && "SUCCESS".equals(request.getString("trade_state",""))) {
                    callback.onSuccess(request);
                }else {
                    callback.onError(request);
                }
            }
        }, callback);
    }

    /**
     * Gives 32 lowercase hex characters: a random UUID without its four dashes.
     */
    private String generateNonceString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    // Signs the non-empty parameters sorted by name as "k=v&...&key=<api key>", hashed with MD5.
    private String generateSign(PluginRequest args) throws Exception {
        // "key" is taken out before the parameters are collected, so it goes at the very end
        // instead of being sorted in. For example, {b:2, a:1, c:"", key:K} becomes
        // "a=1&b=2&key=K".
        String key = args.remove("key").toString();
        // This comparator gives plain String order by UTF-16 code unit, so uppercase names sort
        // before lowercase ones.
        TreeMap<String, String> sorter = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        Iterator<String> keys = args.getArgs().keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // "sign" is skipped, so an earlier signature never feeds into a new one.
            if (!"sign".equals(k)) {
                String v = args.getString(k, "");
                if (v != null && !v.isEmpty()) {
                    sorter.put(k, v);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String k : sorter.keySet()) {
            sb.append("&").append(k).append("=").append(sorter.get(k));
        }
        // substring(1) drops the leading "&"; with no non-empty parameters the builder is empty
        // and substring(1) throws.
        String str = sb.substring(1);
        str += ("&key=" + key);
        return MD5(str);
    }

    private String MD5(String str) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(str.getBytes("utf-8"));
        char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The high nibble comes first, so byte 0xA7 gives "A7"; the & 0x0f is needed because b
            // is signed and >> copies its sign bit.
            ret.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[b & 0x0f]);
        }
        return ret.toString().toUpperCase();
    }

    /**
     * Writes each parameter as <k><![CDATA[v]]></k> inside an <xml> root, in args' key order
     * rather than the sorted order used for signing.
     */
    private String generateXml(PluginRequest args) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        serializer.setOutput(os, "UTF-8");
        serializer.startDocument("UTF-8", false);
        serializer.startTag(null, "xml");
        Iterator<String> keys = args.getArgs().keys();
        while (keys.hasNext()) {
            String k = keys.next();
            serializer.startTag(null, k);
            serializer.cdsect(args.getString(k, ""));
            serializer.endTag(null, k);
        }
        serializer.endTag(null, "xml");
        serializer.endDocument();
        serializer.flush();
        String xml = new String(os.toByteArray());
        os.close();
        return xml;
    }

    /**
     * Reads a flat reply by taking, for each element other than the root, the text event right
     * after its start tag.
     */
    private PluginRequest parseXml(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        PluginRequest request = new PluginRequest();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (!"xml".equals(name)) {
                        // Steps to the element's content; for an empty element such as <a></a> the
                        // next event is END_TAG, so getText gives null.
                        parser.next();
                        request.put(name, parser.getText());
                    }
                    break;
            }
            eventType = parser.next();
        }
        return request;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns ""
     * when none is found or enumeration throws, which includes getNetworkInterfaces returning
     * null.
     */
    private static String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIp = intf.getInetAddresses(); enumIp.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIp.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Receives the raw response body bytes once the whole stream has been read.
     */
    private interface RequestCallback {
        void onGetData(byte[] data);
    }

    private void refreshToken(final String refreshToken, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("grant_type", "refresh_token");
            put("refresh_token", refreshToken);
        }};

        request("https://api.weixin.qq.com/sns/oauth2/refresh_token", params, callback);
    }

    /**
     * Only the grant type and code are set here, because request adds appid and secret to every
     * call.
     */
    private void getToken(final String code, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("grant_type", "authorization_code");
            put("code", code);
        }};

        request("https://api.weixin.qq.com/sns/oauth2/access_token", params, callback);
    }

    /**
     * token and openid come from the access-token answer in signIn.
     */
    private void getUserInfo(final String token, final String openid, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("access_token", token);
            put("openid", openid);
        }};

        request("https://api.weixin.qq.com/sns/userinfo", params, callback);
    }

    /** Trades WeChat's sign-in code for a token, then answers callback with the user's info. */
    private void signIn(String code, final PluginResponse callback) {
        getToken(code, new RequestCallback() {
            @Override
            public void onGetData(byte[] data) {
                // A null result means parseAnswer has already passed the error to callback, so the
                // chain simply stops.
                JSONObject token = parseAnswer(data, callback);
                if (token != null) {
                    getUserInfo(token.optString("access_token"), token.optString("openid"), new RequestCallback() {
                        @Override
                        public void onGetData(byte[] data) {
                            JSONObject user = parseAnswer(data, callback);
                            if (user != null) {
                                callback.onSuccess(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /** The server's JSON answer, or null once an answer with an errcode went to callback's onError. */
    private static JSONObject parseAnswer(byte[] data, PluginResponse callback) {
        try {
            JSONObject answer = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (!answer.has("errcode")) {
                return answer;
            }
            callback.onError(answer);
        } catch (JSONException e) {
            // A body that is not JSON reaches onError as the parser's message string, not as a
            // JSON object.
            callback.onError(e.getMessage());
        }
        return null;
    }

    private String getBooleanString(boolean b) {
        return String.valueOf(b);
    }

    /**
     * Two calls with the same tag in the same millisecond give the same transaction.
     */
    private String getTransaction(String tag) {
        return tag + "_" + System.currentTimeMillis();
    }

    private String sendMessage(PluginRequest args, final WXMediaMessage msg, String transaction) {
        msg.title = args.getString("title", msg.title);
        msg.description = args.getString("description", msg.description);
        String strImage = args.getString("image", "");

        // The "image" argument is a file path decoded as a thumbnail source.
        if (!strImage.isEmpty()) {
            Bitmap bmp = BitmapFactory.decodeFile(strImage);
            // An image that doesn't decode leaves the message without a thumbnail.
            if (bmp != null) {
                // The image is scaled to 150x150 without keeping its aspect ratio, then the full
                // bitmap is recycled because only the thumbnail is sent.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                bmp.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = transaction;
        // 0 and 1 are the SDK's session and timeline scenes; any other value, such as 2 or -1,
        // falls back to 0.
        req.scene = args.getInt("scene", 0);
        if (req.scene < 0 || req.scene > 1) {
            req.scene = 0;
        }
        return getBooleanString(api.sendReq(req));
    }

    private void request(final String url, final Map<String, Object> params, final RequestCallback callback) {
        // With a null callback or null params nothing is sent and the callback is never called.
        if (callback != null && params != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // The fixed "?1=1" lets every parameter be added with a leading "&"; the order
                    // follows HashMap iteration, for example
                    // "?1=1&code=C&grant_type=authorization_code&appid=...&secret=...".
                    String strParams = "?1=1";
                    // The caller's map is changed: appid and secret are added to it before the
                    // query is built.
                    params.put("appid", appId);
                    params.put("secret", appSecret);
                    for (String key : params.keySet()) {
                        strParams += ("&" + key + "=" + params.get(key));
                    }

                    URL link = new URL(url + strParams);
                    HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                    connection.connect();
                    byte[] buf = new byte[8192];
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream is = connection.getInputStream()) {
                        while (true) {
                            int sz = is.read(buf);
                            // read returns -1 at the end of the stream; the loop also stops on a
                            // zero-length read.
                            if (sz <= 0) {
                                break;
                            }
                            buffer.write(buf, 0, sz);
                        }
                    }
                    // The callback receives the full body only after the stream is closed, on the
                    // same block that did the request.
                    callback.onGetData(buffer.toByteArray());
                    buffer.close();
                }
            }, null);
        }
    }
}
