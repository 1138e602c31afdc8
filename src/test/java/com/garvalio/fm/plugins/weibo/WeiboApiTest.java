/*
 * Tests the fm.weibo plugin. login runs WbEntryActivity against a local WeiboApiServer routed in
 * for api.weibo.com. sendMessage is checked through the share intent that the entry activity
 * starts for com.sina.weibo. SsoHandler.setAccount fixes the account that login sees, and the
 * After method clears it. Login answers the profile JSON with a nested token, or error:login
 * failed when the token is unknown to the server or no account is set.
 */
package com.garvalio.fm.plugins.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvalio.fm.core.Page;
import com.garvalio.fm.stubs.WeiboApiServer;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Page page = new Page();

    @After
    public void signOut() {
        SsoHandler.setAccount(null, null, null, 0);
    }

    /** Starts the WbEntryActivity that the last call asked for. */
    private Activity entry(Intent intent) {
        // The intent must target WbEntryActivity, which is run through setup and returned for its
        // result.
        assertEquals(WbEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WbEntryActivity.class, intent).setup().get();
    }

    private String login() {
        String callback = page.call("fm.weibo", "login", "{}");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        Activity entry = entry(intent);
        // The entry may finish only after pumped work completes, so this pumps until it finishes
        // or 2000 ms of wall time pass. The assertion then catches a timeout.
        for (long end = System.currentTimeMillis() + 2000; !entry.isFinishing() && System.currentTimeMillis() < end; ) {
            Page.pump();
        }
        assertTrue(entry.isFinishing());
        // Forwards the entry's result code and intent to the launching activity, which settles the
        // login callback.
        shadowOf(page.activity).receiveResult(intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        return callback;
    }

    @Test
    public void loginAnswersProfileWithToken() throws Exception {
        WeiboApiServer api = new WeiboApiServer();
        try {
            // Routes the API host to the local server's port so the profile lookup stays in
            // process.
            Page.route("api.weibo.com", api.getPort());
            // A 20003-character name, mostly a three-byte UTF-8 character (about 60 KB), checks
            // that a long multi-byte response arrives intact.
            String name = "Wei" + "微".repeat(20000);
            api.addUser("1001", "tok", name);
            SsoHandler.setAccount("1001", "tok", "ref", 1234L);
            JSONObject profile = new JSONObject((String) page.result(login()));
            assertEquals(name, profile.getString("screen_name"));
            JSONObject token = profile.getJSONObject("token");
            assertEquals("1001", token.getString("uid"));
            assertEquals("tok", token.getString("token"));
            assertEquals("ref", token.getString("refreshToken"));
            assertEquals(1234L, token.getLong("expiresTime"));

            // A token the server does not know makes login fail, and so does having no account at
            // all after signOut.
            SsoHandler.setAccount("1001", "stale", "ref", 1234L);
            assertEquals("error:login failed", page.result(login()));
            signOut();
            assertEquals("error:login failed", page.result(login()));
        } finally {
            api.stop();
        }
        // Queried after the server stops; isWeiboInstalled answers false here.
        assertEquals("false", page.direct("fm.weibo", "isWeiboInstalled", "{}"));
    }

    private Bundle share(JSONObject args) {
        // sendMessage starts the entry activity. That activity in turn starts the share intent,
        // which must target the com.sina.weibo package. The extras of that intent are returned.
        page.direct("fm.weibo", "sendMessage", args.toString());
        Activity entry = entry(shadowOf(page.activity).getNextStartedActivity());
        Intent shared = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.sina.weibo", shared.getPackage());
        return shared.getExtras();
    }

    @Test
    public void sendMessageCarriesItsParts() throws Exception {
        // The picture is over 32768 bytes. The share still carries a non-empty webpage.thumbData
        // and writes pic_thumbnail.jpg next to the picture.
        File picture = Page.noise(tmp.newFile("pic.png"), 200);
        assertTrue(picture.length() > 32768);

        Bundle all = share(new JSONObject().put("text", "hello").put("image", picture.getPath())
                .put("webPage", "https://e.org").put("title", "T").put("description", "D").put("imagePath", picture.getPath()));
        assertEquals("hello", all.getString("text"));
        assertEquals(picture.getPath(), all.getString("imagePath"));
        assertEquals("https://e.org", all.getString("webpage.actionUrl"));
        assertEquals("T", all.getString("webpage.title"));
        assertTrue(all.getByteArray("webpage.thumbData").length > 0);
        assertTrue(new File(tmp.getRoot(), "pic_thumbnail.jpg").isFile());

        // A text-only share carries no image or webpage keys.
        Bundle text = share(new JSONObject().put("text", "only"));
        assertEquals("only", text.getString("text"));
        assertFalse(text.containsKey("imagePath") || text.containsKey("webpage.actionUrl"));
    }
}
