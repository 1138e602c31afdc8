/*
 * Acts as a short-lived bridge between the plugin and the Weibo SDK. It is launched with an int
 * "type" extra, runs either an SSO login or a share, and then finishes. On login, the SDK hands a
 * token to a listener and the user's profile is fetched on a single background thread. The token
 * is added to that profile under "token", and the combined JSON goes back in the "args" extra with
 * RESULT_OK. A share turns the "args" JSON into a multi-part message. initSDK runs first because
 * login, sendMessage and the result callbacks all use the handlers it creates.
 */
package com.garvalio.fm.plugins.weibo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginRequest;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WbEntryActivity extends AppCompatActivity {

    /**
     * Weibo app key from the manifest meta-data "WeiboAppKey", used again in the profile request
     * URL.
     */
    private String appKey;
    private WbShareHandler shareHandler;
    private SsoHandler ssoHandler;
    /**
     * Single-thread executor that keeps the blocking profile request off the callback thread and
     * runs such requests one at a time; onDestroy shuts it down.
     */
    private ExecutorService executor;

    public WbEntryActivity(){
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化
        initSDK();

        // 处理启动事件
        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 matches neither case, so an intent without a "type" starts nothing
            // and the activity stays open.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case WeiboApi.TYPE_AUTHORITY:
                    login();
                    break;
                case WeiboApi.TYPE_SHARE:
                    sendMessage(intent.getStringExtra("args"));
                    break;
            }
        }
    }

    /**
     * 初始化SDK
     */
    private void initSDK() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Android stores a meta-data value written as a number as an Integer, so
            // String.valueOf is used instead of getString; a missing key becomes the text "null",
            // while missing meta-data throws and is caught below.
            appKey = String.valueOf(applicationInfo.metaData.get("WeiboAppKey"));
            WbSdk.install(this, new AuthInfo(this,
                    appKey, "https://api.weibo.com/oauth2/default.html",
                    "all"));
            // The handlers are created only after install succeeds in the same try, so a throw
            // above leaves them null.
            ssoHandler = new SsoHandler(this);
            shareHandler = new WbShareHandler(this);
            shareHandler.registerApp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    private void login() {
        // The SDK reports the outcome through this listener once onActivityResult passes the
        // result to authorizeCallBack.
        ssoHandler.authorize(new WbAuthListener() {
            @Override
            public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
                // Snapshot of the token fields, nested later in the profile JSON under "token".
                JSONObject token = getJSONObject(new String[]{"uid","token","refreshToken",
                        "expiresTime"},new Object[]{oauth2AccessToken.getUid(),
                        oauth2AccessToken.getToken(), oauth2AccessToken.getRefreshToken(),
                        oauth2AccessToken.getExpiresTime()});
                final String uid = oauth2AccessToken.getUid();
                final String accessToken = oauth2AccessToken.getToken();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Calls users/show with the key, uid and token from this login; the
                            // response body is the profile JSON that becomes the result.
                            URL url = new URL("https://api.weibo.com/2/users/show" +
                                    ".json?appkey=" + appKey + "&uid=" + uid + "&access_token=" +
                                    accessToken);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            try (InputStream is = connection.getInputStream()) {
                                byte[] buffer = new byte[8192];
                                // read returns -1 at end of stream, so "> 0" ends the loop. The
                                // bytes are decoded as UTF-8 once all are read.
                                for (int number; (number = is.read(buffer)) > 0; ){
                                    bytes.write(buffer,0,number);
                                }
                            }
                            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                            // For example, a profile object gains
                            // "token":{"uid":…,"token":…,"refreshToken":…,"expiresTime":…} before
                            // it is returned.
                            json.put("token", token);
                            Intent intent = new Intent();
                            intent.putExtra("args",json.toString());
                            setResult(RESULT_OK, intent);
                            finish();
                        }catch (Throwable e){
                            FmLog.e(e.getMessage());
                            finish();
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                // As with a failed login, no result is set, so the caller sees RESULT_CANCELED.
                finish();
            }

            @Override
            public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
                finish();
            }
        });
    }


    /**
     * 分享消息
     *
     * @param args 分享参数:
     *                 <pre>
     *                 示例:
     *                 {
     *                     "text":"我是一只菜鸟",
     *                     "webPage":"https://www.baidu.com",
     *                     "image":"D:/abc.jpg",
     *                     "title":"分享到微博的标题"
     *                     "description":"分享微博的描述",
     *                     "imagePath":"thumbnail的地址"
     *                 }
     *                 </pre>
     */
    private void sendMessage(String args) {
        try {
            // args must be JSON text; a parse error falls to the catch below, which logs it and
            // finishes the activity.
            JSONObject jsonObject = new JSONObject(args);
            PluginRequest request = new PluginRequest(jsonObject);
            WeiboMultiMessage multiMessage = new WeiboMultiMessage();

            // 文本
            if (request.has("text")) {
                // Each part is optional and is added only when its key is present.
                TextObject textObject = new TextObject();
                textObject.text = request.getString("text", "");
                multiMessage.textObject = textObject;
            }

            // 图片
            if (request.has("image")) {
                ImageObject imageObject = new ImageObject();
                imageObject.imagePath = request.getString("image", "");
                multiMessage.imageObject = imageObject;
            }

            // Web页
            if (request.has("webPage")) {
                WebpageObject webpageObject = new WebpageObject();
                webpageObject.actionUrl = request.getString("webPage", "");
                webpageObject.description = request.getString("description", "");
                webpageObject.title = request.getString("title", "");
                // The current time in milliseconds serves as the object's identifier, so each
                // share gets a new value.
                webpageObject.identify = String.valueOf(System.currentTimeMillis());
                // An absent "imagePath" gives "", which names no existing file, so no thumbnail is
                // set.
                Bitmap thumbImage = getThumbImage(request.getString("imagePath", ""));
                if (thumbImage != null){
                    webpageObject.setThumbImage(thumbImage);
                }
                multiMessage.mediaObject = webpageObject;
            }
            // The Weibo client's reply comes back through onNewIntent.
            shareHandler.shareMessage(multiMessage, false);
        } catch (Throwable e) {
            FmLog.e(e.getMessage());
            finish();
        }
    }

    /**
     * Returns null when the file does not exist. A file of 32768 bytes or more is re-encoded as a
     * JPEG at a quality that drops as the file grows, and the bitmap decoded from that copy is
     * returned.
     */
    private Bitmap getThumbImage(String imagePath) throws IOException {
        File file = new File(imagePath);
        Bitmap thumbnail = null;
        if (file.exists()) {
            thumbnail = BitmapFactory.decodeFile(imagePath);
            long maxSize = 32768;
            if (file.length() >= maxSize) {
                // Quality is maxSize as a percentage of the file size: a 65536-byte file gives
                // 100*32768/65536 = 50, and any file over 3276800 bytes gives 0.
                int rate = (int) (100 * maxSize / file.length());
                // 仅替换文件名的扩展名(没有扩展名时追加)
                File thumbnailFile = new File(file.getAbsolutePath().replaceFirst("(\\.[^./]*)?$",
                        "_thumbnail.jpg"));
                // The copy is written beside the source, so "/sdcard/a.png" becomes
                // "/sdcard/a_thumbnail.jpg"; FileOutputStream replaces any existing file with that
                // name.
                try (OutputStream os = new FileOutputStream(thumbnailFile)) {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, rate, os);
                }
                thumbnail = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
            }
        }
        return thumbnail;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands the Weibo client's reply to shareHandler, which picks one of the three callbacks
        // below.
        shareHandler.doResultIntent(intent, new WbShareCallback() {
            @Override
            public void onWbShareSuccess() {
            }

            @Override
            public void onWbShareCancel() {
            }

            @Override
            public void onWbShareFail() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a profile request that is already queued run to
        // its end.
        executor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SSO login returns through this activity's result; forwarding it lets ssoHandler call
        // the WbAuthListener set in login.
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    /**
     * Pairs keys[i] with values[i]. When there are more keys than values the object stays empty
     * and extra values are ignored. A JSONException stops the loop but keeps the pairs already
     * put.
     */
    protected final JSONObject getJSONObject(String[] keys, Object[] values) {
        JSONObject jsonObject = new JSONObject();
        if (keys.length <= values.length) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    jsonObject.put(keys[i], values[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }
}
