/*
 * Checks that push broadcasts reach the page. A token broadcast becomes a clientIdArrivied event
 * and is also kept in PushApi.huaweiClientId. A JSON message broadcast posts a notification and
 * sends its text to the page as receiveMessage. A payload that is not JSON, or a JSON object
 * without text, produces neither a notification nor an event.
 */
package com.garvalio.fm.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvalio.fm.core.Page;
import com.huawei.hms.support.api.push.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PushApiTest {
    private final Page page = new Page();

    private void message(String payload) throws Exception {
        // The payload travels as UTF-8 bytes in EXTRA_MESSAGE, and the pump lets the receiver's
        // posted work finish.
        page.activity.sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE)
                .putExtra(PushReceiver.EXTRA_MESSAGE, payload.getBytes("UTF-8")));
        Page.pump();
    }

    private NotificationManager notifications() {
        return (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tokenReachesPage() {
        page.activity.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).putExtra(PushReceiver.EXTRA_TOKEN, "tok-1"));
        assertEquals("tok-1", page.waitFor("fmEvent", "clientIdArrivied", 1).get(0).optString(1));
        assertEquals("tok-1", PushApi.huaweiClientId);
    }

    @Test
    public void messagePostsNotificationAndReachesPage() throws Exception {
        // The non-ASCII title checks that the bytes are decoded as UTF-8. The title becomes the
        // notification title, description its content text, and text the page event argument.
        message("{\"title\":\"Tïtle\",\"description\":\"desc\",\"text\":\"body\"}");
        assertEquals("body", page.waitFor("fmEvent", "receiveMessage", 1).get(0).optString(1));
        android.app.Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Tïtle", shadowOf(posted).getContentTitle().toString());
        assertEquals("desc", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void badMessagePostsNothing() throws Exception {
        message("not json");
        message("{\"title\":\"t\",\"description\":\"d\"}");
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(page.find("fmEvent", "receiveMessage").isEmpty());
    }
}
