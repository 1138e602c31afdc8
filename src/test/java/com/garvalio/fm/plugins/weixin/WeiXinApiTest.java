/*
 * Tests the fm.weixin plugin against the WeChat open SDK. Sends go through page.direct and are
 * read back by rebuilding requests from the intents started toward com.tencent.mm. Responses enter
 * through the SDK's MMessageActV2 channel and are handled by WXEntryActivity. Sign-in and payment
 * talk to local servers routed in for the WeChat hosts. installWeChat registers a package carrying
 * the SDK's own signature constant; without it, isWXInstalled and sendText answer false.
 */
package com.garvalio.fm.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.garvalio.fm.core.Page;
import com.garvalio.fm.stubs.WxAuthServer;
import com.garvalio.fm.stubs.WxPayServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiXinApiTest {
    private static final String WECHAT = "com.tencent.mm";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Page page = new Page();

    /** Installs WeChat, signed as the SDK expects (its own constant, read from the SDK). */
    private void installWeChat() throws Exception {
        // Reads the SDK's private static WX_APP_SIGNATURE by reflection so that the installed
        // package carries exactly the signature the SDK compares against.
        java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = WECHAT;
        wx.signatures = new Signature[]{new Signature((String) f.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WECHAT;
        wx.applicationInfo.metaData = new Bundle();
        // Adds the pay entry class name to the package's meta-data, under the key the SDK looks up
        // for pay requests.
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    private String send(String method, JSONObject args) {
        return page.direct("fm.weixin", method, args.toString());
    }

    /** The message that the last call handed to WeChat. */
    private SendMessageToWX.Req sent() {
        // The intent is taken from the application, where the SDK starts it, and must target the
        // WeChat package. The request is rebuilt from its extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WECHAT, intent.getComponent().getPackageName());
        return new SendMessageToWX.Req(intent.getExtras());
    }

    @Test
    public void notInstalledAnswersFalse() throws Exception {
        assertEquals("false", send("isWXInstalled", new JSONObject()));
        assertEquals("false", send("sendText", new JSONObject().put("message", "hi")));
    }

    @Test
    public void messagesReachInstalledWeChat() throws Exception {
        installWeChat();
        assertEquals("true", send("isWXInstalled", new JSONObject()));
        // Scene 1 is passed through unchanged.
        assertEquals("true", send("sendText", new JSONObject().put("message", "hi").put("scene", 1)));
        SendMessageToWX.Req req = sent();
        assertEquals("hi", req.message.title);
        assertEquals(1, req.scene);
        // An image path pointing at a text file does not block the send; the message title still
        // arrives.
        assertEquals("true", send("sendText", new JSONObject().put("message", "no thumb").put("image", tmp.newFile("x.txt").getPath())));
        assertEquals("no thumb", sent().message.title);

        File image = Page.noise(tmp.newFile("noise.png"), 600);
        // Scene 7 arrives as 0. The thumbnail built from the 600-sized noise image must fall
        // between 1000 bytes and 32 KiB.
        send("sendImage", new JSONObject().put("path", image.getPath()).put("image", image.getPath()).put("scene", 7));
        req = sent();
        assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        assertEquals(0, req.scene);
        assertTrue(req.message.thumbData.length > 1000 && req.message.thumbData.length < 32 * 1024);

        send("sendWebPage", new JSONObject().put("url", "https://example.org/p").put("title", "T").put("description", "D"));
        req = sent();
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        // The music URL lands in musicUrl, the file path in the title, and the video URL in the
        // description.
        send("sendMusic", new JSONObject().put("url", "https://example.org/m.mp3"));
        assertEquals("https://example.org/m.mp3", ((WXMusicObject) sent().message.mediaObject).musicUrl);
        send("sendFile", new JSONObject().put("path", image.getPath()));
        assertEquals(image.getPath(), sent().message.title);
        send("sendVideo", new JSONObject().put("url", "https://example.org/v.mp4"));
        assertEquals("https://example.org/v.mp4", sent().message.description);

        // sendAuthority answers true and asks for the snsapi_userinfo scope.
        assertEquals("true", send("sendAuthority", new JSONObject()));
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("snsapi_userinfo", new SendAuth.Req(auth.getExtras()).scope);
        // The prepayid argument must come back as PayReq.prepayId in the intent handed to WeChat.
        send("pay", new JSONObject().put("appid", "wxa").put("partnerid", "p1").put("prepayid", "wx1").put("sign", "S")
                .put("noncestr", "n").put("timestamp", "1").put("package", "Sign=WXPay"));
        PayReq pay = new PayReq();
        pay.fromBundle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras());
        assertEquals("wx1", pay.prepayId);
    }

    /** WeChat answers through the SDK's own channel, from its package, and WXEntryActivity takes it. */
    private void respond(BaseResp resp) {
        // Reports WeChat's package name, so the SDK channel sends the response as if from WeChat.
        ContextWrapper wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.garvalio.fm";
        args.targetClassName = "com.garvalio.fm.wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=YOUR_WEIXIN_APP_ID";
        args.bundle = new Bundle();
        // The response is written into the bundle; the token key and content are added beside it
        // for the channel.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(wechat, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WXEntryActivity must handle the response and finish itself.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void wechatResponseReachesPage() throws Exception {
        installWeChat();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // errCode -2 reaches the page as the string -2 in a wechatCallback event.
        resp.errCode = -2;
        respond(resp);
        assertEquals("-2", page.waitFor("fmEvent", "wechatCallback", 1).get(0).getString(1));
    }

    /** Signs in with code: WeChat accepts the request and answers with the code. */
    private Object signIn(String code) {
        // Starts sendAuthority and discards WeChat's auth intent. It then replies with the code
        // and returns the callback's answer.
        String callback = page.call("fm.weixin", "sendAuthority", "{}");
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        respond(resp);
        return page.result(callback);
    }

    @Test
    public void signInAnswersTheProfile() throws Exception {
        installWeChat();
        WxAuthServer auth = new WxAuthServer("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        try {
            // Routes the WeChat API host to the local auth server, where code1 maps to openid o1
            // and nickname Ann.
            Page.route("api.weixin.qq.com", auth.getPort());
            auth.addAccount("code1", "o1", "Ann");
            JSONObject user = (JSONObject) signIn("code1");
            assertEquals("Ann", user.getString("nickname"));
            assertEquals("o1", user.getString("openid"));
            // An unknown code yields error: followed by the server's error JSON exactly as sent.
            assertEquals("error:{\"errcode\":40029,\"errmsg\":\"invalid code\"}", signIn("nobody"));
        } finally {
            auth.stop();
        }
    }

    @Test
    public void orderAndQueryAgainstPayStandIn() throws Exception {
        // Two servers with different keys: both pay hosts start on the first server, and the order
        // host is later moved to the second.
        WxPayServer pay = new WxPayServer("YOUR_API_KEY");
        WxPayServer otherKey = new WxPayServer("another key");
        try {
            Page.route("wxpay.wxutil.com", pay.getPort());
            Page.route("api.mch.weixin.qq.com", pay.getPort());
            JSONObject order = (JSONObject) page.result(page.call("fm.weixin", "order", "{}"));
            assertTrue(order.getString("prepay_id").startsWith("wx"));
            // The order answers a prepay_id beginning with wx and a 14-character out_trade_no.
            assertEquals(14, order.getString("out_trade_no").length());
            Object query = page.result(page.call("fm.weixin", "orderQuery", "{\"key\":\"YOUR_API_KEY\"}"));
            // orderQuery answers with result_code FAIL. The whole answer is the assertion message
            // so a mismatch shows it.
            assertTrue(String.valueOf(query), String.valueOf(query).contains("\"result_code\":\"FAIL\""));

            // Once the order host points at the server with another key, the order answer is the
            // server's invalid sign reply.
            Page.route("wxpay.wxutil.com", otherKey.getPort());
            Object refused = page.result(page.call("fm.weixin", "order", "{}"));
            assertEquals("error:{\"return_code\":\"FAIL\",\"return_msg\":\"invalid sign\"}", String.valueOf(refused));
        } finally {
            // Both servers are stopped even when an assertion fails.
            pay.stop();
            otherKey.stop();
        }
    }
}
