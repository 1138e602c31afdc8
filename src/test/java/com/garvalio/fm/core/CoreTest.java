/*
 * Drives the launcher's core through Page: a page call reaches a plug-in method and its answer is
 * read back from the recorded scripts, lifecycle callbacks reach an ActivityEvent, an activity
 * result reaches only the receiver whose intent started it, and a throwable raised in a plug-in's
 * worker block comes back as an error answer. Each test builds a fresh Page, which clears the
 * recorded scripts, so answers from earlier tests are not seen.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class CoreTest {
    @Test
    public void pageCallReachesPluginAndAnswerComesBack() {
        Page page = new Page();
        // Empty JSON args are enough here; the returned id (cb1 for a fresh Page) is the first
        // element of every answer for this call.
        String callback = page.call("fm.file", "getFilesDir", "{}");
        JSONArray answer = page.answer(callback);
        assertEquals(callback, answer.optString(0));
        assertEquals("success", answer.optString(1));
        // The data of a success answer is the activity's files dir as an absolute path string.
        assertEquals(page.activity.getFilesDir().getAbsolutePath(), answer.optString(2));
        // A private method of another form answers as well; an unknown one answers an error.
        assertEquals(page.activity.getCacheDir().getAbsolutePath(), page.result(page.call("fm.file", "getCacheDir", null)));
        // An unknown method still answers, with status error, rather than leaving the callback
        // without an answer.
        assertEquals("error", page.answer(page.call("fm.file", "nothing", "{}")).optString(1));
    }

    @Test
    public void lifecycleReachesEveryActivityEvent() {
        final StringBuilder seen = new StringBuilder();
        // The listener is not stored or passed anywhere; the test expects building it to be enough
        // for it to receive events, and it is built before Page so it sees onCreate.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                seen.append("create ");
            }

            @Override
            public void onPause() {
                seen.append("pause ");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                seen.append("config ");
            }

            @Override
            public void onDestroy() {
                seen.append("destroy");
            }
        };
        Page page = new Page();
        page.controller.configurationChange(new Configuration());
        // stop is driven too, but onStop is not overridden so it leaves no mark; the expected
        // string pins the order create, config, pause, destroy.
        page.controller.pause().stop().destroy();
        assertEquals("create config pause destroy", seen.toString());
    }

    @Test
    public void activityResultReachesOnlyItsReceiver() {
        Page page = new Page();
        final StringBuilder seen = new StringBuilder();
        Intent first = new Intent("first");
        // Two receivers wait with request codes 1 and 2; below, the result is delivered for the
        // first intent only.
        page.activity.startActivityForResult(new ActivityEvent.ActivityReceiver(first, 1) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                seen.append("first:").append(requestCode).append(resultCode);
            }
        });
        page.activity.startActivityForResult(new ActivityEvent.ActivityReceiver(new Intent("second"), 2) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                seen.append("second");
            }
        });
        shadowOf(page.activity).receiveResult(first, Activity.RESULT_OK, new Intent());
        // RESULT_OK is -1, so the expected text is first:1-1, and second must not appear.
        assertEquals("first:1" + Activity.RESULT_OK, seen.toString());
    }

    @Test
    public void throwableInAsyncBlockAnswersError() throws Exception {
        // Storage is granted first so a permission prompt does not stand in the way of the failing
        // read.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Permission.STORAGE);
        Page page = new Page();
        // Reading a folder throws inside the plug-in's AsyncBlock.
        JSONArray answer = page.answer(page.call("fm.file", "read",
                new org.json.JSONObject().put("path", page.activity.getFilesDir()).toString()));
        assertEquals("error", answer.optString(1));
        // The error text comes from the throwable and must mention the directory.
        assertTrue(answer.optString(2).contains("directory"));
    }
}
