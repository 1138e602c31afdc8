/*
 * Tests the fm.photo picker and camera flow: a page call makes the launcher start
 * ImageGridActivity, the test builds that activity from the same intent, taps its grid or buttons,
 * and hands its result back to the launcher, whose answer is then read through Page. The images
 * come from four PNG files listed by a ContentProvider registered under the MediaStore authority,
 * so the picker's query sees them. The request field links picker and done: picker stores the
 * started intent and done replies to exactly that intent.
 */
package com.garvalio.fm.plugins.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.garvalio.fm.R;
import com.garvalio.fm.core.Page;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test gets its own Page and launcher.
     */
    private final Page page = new Page();
    private final String[] paths = new String[4];
    /**
     * The intent the launcher started, kept so done can return the picker's result against it.
     */
    private Intent request;

    /** The device's MediaStore, listing the test's images. */
    public static class Media extends ContentProvider {
        static MatrixCursor images;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return images;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Four images on the device, listed in its MediaStore. */
    @Before
    public void images() throws Exception {
        // Only the DATA column is provided, holding each image's file path.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (int i = 0; i < paths.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            // Image i has red 60 times i, so 0, 60, 120 and 180, which lets the crop test tell
            // which image was used.
            bitmap.eraseColor(Color.rgb(60 * i, 0, 0));
            File file = tmp.newFile("img" + i + ".png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
            paths[i] = file.getPath();
            cursor.addRow(new Object[]{paths[i]});
        }
        Media.images = cursor;
        // Registering under MediaStore.AUTHORITY sends the picker's MediaStore queries to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Opens the picker that a page call started. */
    private Activity picker(String method, JSONObject args, String[] callback) {
        callback[0] = page.call("fm.photo", method, args.toString());
        // The picker is started through the UI thread, so it is pumped before looking for the
        // started intent.
        Page.pump();
        request = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), request.getComponent().getClassName());
        // Building from the captured intent gives the picker the extras the launcher set.
        return Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
    }

    private void tap(Activity picker, int position) {
        GridView grid = picker.findViewById(R.id.grid);
        // Clicks by position with no view; position 0 is the extra cell ahead of the images, so
        // position i shows paths[i - 1].
        grid.performItemClick(null, position, position);
    }

    /** Hands the picker's result to the launcher. */
    private void done(Activity picker) {
        // The picker must have finished itself before its result is passed on.
        assertTrue(picker.isFinishing());
        shadowOf(page.activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void multiPickUpToTheLimit() throws Exception {
        String[] callback = new String[1];
        Activity picker = picker("pickPhoto", new JSONObject().put("count", 3), callback);
        // Four images plus the leading cell that opens the camera make 5 grid items.
        assertEquals(5, ((GridView) picker.findViewById(R.id.grid)).getAdapter().getCount());
        tap(picker, 1);
        tap(picker, 2);
        tap(picker, 3);
        tap(picker, 4);
        // A fourth pick past the count of 3 is refused with a toast.
        assertEquals("You can select up to 3 images", ShadowToast.getTextOfLatestToast());
        // Tapping position 3 again deselects it, leaving positions 1 and 2, that is paths[0] and
        // paths[1].
        tap(picker, 3);
        picker.findViewById(R.id.btn_ok).performClick();
        done(picker);
        assertEquals(new JSONArray().put(paths[0]).put(paths[1]).toString(), page.result(callback[0]).toString());
    }

    @Test
    public void singlePickWithCrop() throws Exception {
        String[] callback = new String[1];
        String path = tmp.getRoot() + "/out/pick.jpg";
        Activity picker = picker("pickPhoto", new JSONObject().put("count", 1).put("isCrop", true).put("path", path)
                .put("cropWidth", 60).put("cropHeight", 40), callback);
        // Position 2 is paths[1], whose red is 60.
        tap(picker, 2);
        picker.findViewById(R.id.btn_crop).performClick();
        done(picker);
        // The crop is saved beside path with _crop before the extension.
        String cropPath = tmp.getRoot() + "/out/pick_crop.jpg";
        assertEquals(new JSONArray().put(cropPath).toString(), page.result(callback[0]).toString());
        Bitmap cropped = BitmapFactory.decodeFile(cropPath);
        assertEquals(60, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        // The middle pixel must still be red 60, within 3 to allow for JPEG loss.
        assertEquals(60, Color.red(cropped.getPixel(30, 20)), 3);
    }

    @Test
    public void captureToPath() throws Exception {
        String[] callback = new String[1];
        String path = tmp.getRoot() + "/shot.jpg";
        Activity picker = picker("capture", new JSONObject().put("path", path), callback);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write straight to the requested path.
        assertTrue(output.getPath().endsWith(path));
        // A camera result with no data counts as success; the answer is the path given.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        done(picker);
        assertEquals(path, page.result(callback[0]));

        // Without a path, capture answers an error.
        assertTrue(String.valueOf(page.result(page.call("fm.photo", "capture", "{}"))).startsWith("error:"));
        picker = picker("pickPhoto", new JSONObject(), callback);
        // Position 0 opens the camera; with no path given, the output file still ends in .jpg.
        tap(picker, 0);
        output = shadowOf(picker).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath(), output.getPath().endsWith(".jpg"));
    }

    @Test
    public void backAndCancelledCameraAnswerCancelled() throws Exception {
        String[] callback = new String[1];
        Activity picker = picker("pickPhoto", new JSONObject(), callback);
        // Back finishes the picker with no result intent, which the launcher answers as cancelled.
        picker.onBackPressed();
        done(picker);
        assertEquals("error:cancelled", page.result(callback[0]));
        assertNull(shadowOf(picker).getResultIntent());

        picker = picker("capture", new JSONObject().put("path", tmp.getRoot() + "/c.jpg"), callback);
        // A camera that returns RESULT_CANCELED ends the capture as cancelled too.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        done(picker);
        assertEquals("error:cancelled", page.result(callback[0]));
    }
}
