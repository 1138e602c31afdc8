/*
 * Drives the video player plugin through its fm.playapi bridge under Robolectric and checks the
 * views, events and answers it produces. Each test first opens a player at a fixed rectangle with
 * a clip. It then sends more bridge calls and reads back three things: view state, argument 1 of
 * the recorded fmEvent calls, and the answer strings. The call helper pumps after every call so
 * that UI work posted by the plugin has run before any assertion. fromBridge instead calls from a
 * separate thread and checks that no fmResponse was recorded for the returned callback id.
 */
package com.garvalio.fm.plugins.playapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Page;
import com.garvalio.fm.plugins.playapi.layout.SuperVideoPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class VideoApiTest {
    /**
     * Both addresses serve only as keys for the media info registered in start, so the shadow
     * player knows a duration for each without any network.
     */
    private static final String URL = "http://127.0.0.1/a.mp4";
    private static final String URL2 = "http://127.0.0.1/b.mp4";

    private Page page;

    @Before
    public void start() {
        // MediaInfo takes a duration in milliseconds and a preparation delay. URL lasts 10000 ms
        // and URL2 lasts 20000 ms, which is why alltime later reads 10.0 and allTime() reads 20
        // after the switch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // A new Page per test, made after the media info is registered, so every player created by
        // the test can resolve both sources.
        page = new Page();
    }

    /**
     * The arguments are serialised to JSON for page.direct, and the answer is returned as the raw
     * string. The pump after it lets the effects posted to the UI thread become visible.
     */
    private String call(String method, JSONObject args) {
        String answer = page.direct("fm.playapi", method, args.toString());
        Page.pump();
        return answer;
    }

    /**
     * Keeps argument 1 of each recorded fmEvent with this name, in recorded order. The tests
     * compare the list's toString, for example [5, 4, 5].
     */
    private List<Object> events(String name) {
        List<Object> values = new ArrayList<>();
        for (JSONArray event : page.find("fmEvent", name)) {
            values.add(event.opt(1));
        }
        return values;
    }

    /**
     * Searches the whole decor view, so it returns null once the plugin has removed a view, as
     * after close.
     */
    private <T extends View> T find(int id) {
        return page.activity.getWindow().getDecorView().findViewById(id);
    }

    private SuperVideoPlayer player() {
        return find(R.id.video_player_item_1);
    }

    /** The view of the player or its dialog that shows text. */
    private static TextView withText(View view, String text) {
        // Depth-first search. A view matches only on exact text equality; otherwise each child is
        // searched in order and the first hit wins. A non-ViewGroup without a match gives null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void openAndPlay() throws Exception {
        // Places the player at x 10, y 20, 300 wide and 200 high. openVideo then starts URL titled
        // Film at play time 3 with file id f1, which judgeId compares against later.
        call("open", new JSONObject().put("x", 10).put("y", 20).put("width", 300).put("height", 200));
        call("openVideo", new JSONObject().put("url", URL).put("name", "Film").put("playtime", 3).put("mFileId", "f1"));
    }

    @Test
    public void playsAtItsRectangleWithStatesAndEnd() throws Exception {
        openAndPlay();
        View root = find(R.id.rl);
        assertEquals(10f, root.getX(), 0);
        // The expected y is 20 plus the system status bar height, so the plugin offsets the
        // requested y by that dimension.
        int statusBar = page.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(20f + page.activity.getResources().getDimensionPixelSize(statusBar), root.getY(), 0);
        assertEquals(300, root.getLayoutParams().width);
        assertTrue(player().isPlaying());
        // Play time 3 positions the clip near 3 s; the half-second tolerance allows for playback
        // already advancing.
        assertEquals(3f, player().getTime(), 0.5f);
        assertTrue(withText(player(), "Film") != null);
        call("pause", new JSONObject());
        call("play", new JSONObject());
        // Hiding the view and then cycling the activity through pause and resume must leave the
        // player stopped, not restarted by the resume.
        call("hideView", new JSONObject());
        assertEquals(View.INVISIBLE, root.getVisibility());
        page.controller.pause().resume();
        assertFalse(player().isPlaying());
        call("showView", new JSONObject());
        assertEquals(View.VISIBLE, root.getVisibility());
        // Every playState value from open through showView, in order; the codes alternate 5 and 4
        // across the play, pause and activity-cycle steps above.
        assertEquals("[5, 4, 5, 4, 5]", events("playState").toString());
        call("getPlayTime", new JSONObject());
        // alltime reports the registered 10000 ms duration in seconds.
        assertEquals(10.0, ((JSONObject) events("playtime").get(0)).getDouble("alltime"), 0.01);

        // Advancing the main looper 10 s lets the shadow player reach the end of the 10 s clip,
        // which fires playEnd once with false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[false]", events("playEnd").toString());
        // A log line goes to the page as a logged event whose message field carries the text.
        FmLog.i("a line");
        Page.pump();
        assertEquals("a line", ((JSONObject) events("logged").get(0)).getString("message"));
        call("close", new JSONObject());
        assertEquals(null, find(R.id.rl));
        // After close, another activity pause and resume still ends on playState 4, so a closed
        // player is not resumed.
        page.controller.pause().resume();
        Page.pump();
        assertEquals("4", events("playState").get(events("playState").size() - 1));
        assertEquals("false", call("getviewFlag", new JSONObject()));
    }

    /** Calls as the page does: on the WebView's own bridge thread, not the UI thread. */
    private void fromBridge(String method) throws Exception {
        // The one-element array lets the lambda hand the callback id back to this thread. The join
        // makes sure it is set before it is read.
        String[] callback = new String[1];
        Thread bridge = new Thread(() -> callback[0] = page.call("fm.playapi", method, "{}"));
        bridge.start();
        bridge.join();
        Page.pump();
        assertEquals("[]", page.find("fmResponse", callback[0]).toString());
    }

    @Test
    public void pauseAndPlayFromTheBridgeThread() throws Exception {
        openAndPlay();
        fromBridge("pause");
        assertFalse(player().isPlaying());
        fromBridge("play");
        assertTrue(player().isPlaying());
        assertEquals("[5, 4, 5]", events("playState").toString());
    }

    private void rotate(int orientation) {
        // Copies the current configuration and changes only the orientation, then delivers it as a
        // runtime configuration change through the activity controller.
        Configuration config = new Configuration(page.activity.getResources().getConfiguration());
        config.orientation = orientation;
        page.controller.configurationChange(config);
        Page.pump();
    }

    @Test
    public void rotationKeepsThePlayerThenDialogs() throws Exception {
        openAndPlay();
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // judgeBack answers 1 in landscape and 2 after returning to portrait. Landscape stretches
        // the root to MATCH_PARENT and the player to the display width.
        assertEquals("1", call("judgeBack", new JSONObject()));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(R.id.rl).getLayoutParams().width);
        assertEquals(page.activity.getResources().getDisplayMetrics().widthPixels, player().getLayoutParams().width);
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals("2", call("judgeBack", new JSONObject()));
        // Back in portrait, the root returns to the 300 width given to open.
        assertEquals(300, find(R.id.rl).getLayoutParams().width);
        assertEquals("true", call("getviewFlag", new JSONObject()));
        // judgeId answers false for the current file id f1 and true for any other id.
        assertEquals("false", call("judgeId", new JSONObject().put("currentId", "f1")));
        assertEquals("true", call("judgeId", new JSONObject().put("currentId", "f2")));

        // The Expand button asks for landscape, and closeScrn asks for portrait again.
        withText(player(), "Expand").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        call("closeScrn", new JSONObject());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());

        // The type t1 is echoed back as the argument of both the confirm and cancel click events.
        // While the dialog shows, the rl_background overlay is visible.
        call("showDialog", new JSONObject().put("alertContent", "Sure?").put("confirmText", "Yes").put("cancelText", "No").put("type", "t1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, find(R.id.rl_background).getVisibility());
        withText(dialog.getWindow().getDecorView(), "Sure?");
        withText(dialog.getWindow().getDecorView(), "Yes").performClick();
        withText(dialog.getWindow().getDecorView(), "No").performClick();
        assertEquals("[t1]", events("confirmBtnClick").toString());
        assertEquals("[t1]", events("cancelBtnClick").toString());
        call("closeDialog", new JSONObject());
        assertFalse(dialog.isShowing());
        // Without cancelText, the cancel view stays in the layout but is INVISIBLE.
        call("showDialog", new JSONObject().put("alertContent", "Only").put("confirmText", "OK"));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_cancel).getVisibility());
        // closeColor hides the background overlay that showDialog made visible.
        call("closeColor", new JSONObject());
        assertEquals(View.INVISIBLE, find(R.id.rl_background).getVisibility());
    }

    @Test
    public void switchUrlSpeedAndFileIdToast() throws Exception {
        openAndPlay();
        // Switches to URL2 with its registered 20 s duration and makes f2 the current file id, so
        // judgeId for f2 now answers false.
        call("playupVideo", new JSONObject().put("url", URL2).put("mFileId", "f2"));
        assertEquals(20f, player().allTime(), 0.01);
        assertEquals("false", call("judgeId", new JSONObject().put("currentId", "f2")));
        // The 1.5x speed button reports its rate to the page as a speed event.
        withText(player(), "1.5x").performClick();
        assertEquals("[1.5]", events("speed").toString());
        // Each of the next two triggers adds exactly one toast: playVideo from the bridge thread,
        // then a click on play_btn.
        fromBridge("playVideo");
        assertEquals(1, ShadowToast.shownToastCount());
        find(R.id.play_btn).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
