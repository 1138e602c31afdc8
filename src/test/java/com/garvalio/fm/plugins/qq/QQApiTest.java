/*
 * Tests the fm.qq bridge, where each login or share call starts QQEntryActivity. runEntry builds
 * and runs that activity and hands its result back to the launching activity. Tencent.setAccount
 * fixes the account that login sees, and the After method clears it so tests do not share a
 * signed-in state. Login answers a profile with a nested token or an error string. Shares are
 * checked by the JSON args the entry activity returns.
 */
package com.garvalio.fm.plugins.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garvalio.fm.core.Page;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class QQApiTest {
    private final Page page = new Page();

    @After
    public void signOut() throws Exception {
        // Clears the account so the next test starts with nobody signed in.
        Tencent.setAccount(null, null, 0, null);
    }

    /** Runs the QQEntryActivity that the last call started and hands its result to the launcher. */
    private JSONObject runEntry() throws Exception {
        // The next started intent must target QQEntryActivity. The activity is run through setup
        // and must finish itself, and its result code and intent are forwarded to page.activity.
        // The args extra is parsed as JSON, or null is returned when no result intent was set.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(QQEntryActivity.class.getName(), intent.getComponent().getClassName());
        Activity entry = Robolectric.buildActivity(QQEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        Intent result = shadowOf(entry).getResultIntent();
        shadowOf(page.activity).receiveResult(intent, shadowOf(entry).getResultCode(), result);
        return result == null ? null : new JSONObject(result.getStringExtra("args"));
    }

    @Test
    public void loginAnswersProfileWithToken() throws Exception {
        // The 7200 expiry set here must come back unchanged as expires_in in the token.
        Tencent.setAccount("open-1", "tok-1", 7200, "Ann");
        String callback = page.call("fm.qq", "login", "{}");
        runEntry();
        JSONObject profile = (JSONObject) page.result(callback);
        assertEquals("Ann", profile.getString("nickname"));
        assertEquals("tok-1", profile.getJSONObject("token").getString("access_token"));
        assertEquals(7200, profile.getJSONObject("token").getInt("expires_in"));

        assertEquals("false", page.direct("fm.qq", "isQQInstalled", "{}"));
        page.direct("fm.qq", "logout", "{}");
        // logout leaves the shared tencent instance without an access token.
        assertNull(QQApi.tencent.getAccessToken());
    }

    @Test
    public void loginWithNobodySignedInOrBadTokenAnswersError() throws Exception {
        // With no account set, the entry activity sets no result intent and the callback answers
        // error:login failed.
        String callback = page.call("fm.qq", "login", "{}");
        assertNull(runEntry());
        assertEquals("error:login failed", page.result(callback));

        callback = page.call("fm.qq", "login", "{}");
        // This case skips the entry activity and returns RESULT_OK with args holding only ret 0.
        // The plugin must still answer with an error: string.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("args", "{\"ret\":0}"));
        assertTrue(String.valueOf(page.result(callback)).startsWith("error:"));
    }

    @Test
    public void sharesCarryTheFieldsAsBuilt() throws Exception {
        // A text share with isToZone true gives req_type 1 and cflag 1. The description becomes
        // summary, name becomes appName, and shareType stays TYPE_SHARE_TO_QQ.
        page.direct("fm.qq", "sendToQQ", new JSONObject().put("type", "text").put("title", "T").put("description", "D")
                .put("url", "https://e.org").put("isToZone", true).put("name", "fm").toString());
        JSONObject text = runEntry();
        assertEquals(1, text.getInt("req_type"));
        assertEquals(1, text.getInt("cflag"));
        assertEquals("D", text.getString("summary"));
        assertEquals("fm", text.getString("appName"));
        assertEquals(QQApi.TYPE_SHARE_TO_QQ, text.getInt("shareType"));

        // An image share to QQ with isToZone false gives req_type 5 and cflag 2, and the first
        // path becomes imageLocalUrl.
        page.direct("fm.qq", "sendToQQ", new JSONObject().put("type", "image").put("isToZone", false)
                .put("images", new JSONArray().put("/sdcard/a.jpg")).toString());
        JSONObject image = runEntry();
        assertEquals(5, image.getInt("req_type"));
        assertEquals(2, image.getInt("cflag"));
        assertEquals("/sdcard/a.jpg", image.getString("imageLocalUrl"));

        // sendToZone with two image URLs gives req_type 0 and carries both URLs in imageUrl, with
        // no imageLocalUrl.
        page.direct("fm.qq", "sendToZone", new JSONObject().put("type", "image")
                .put("images", new JSONArray().put("https://e.org/1.png").put("https://e.org/2.png")).toString());
        JSONObject zone = runEntry();
        assertEquals(0, zone.getInt("req_type"));
        assertEquals(2, zone.getJSONArray("imageUrl").length());
        assertEquals(QQApi.TYPE_SHARE_TO_ZONE, zone.getInt("shareType"));
        assertFalse(zone.has("imageLocalUrl"));

        // An empty images array starts no activity at all.
        page.direct("fm.qq", "sendToQQ", new JSONObject().put("type", "image").put("images", new JSONArray()).toString());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
