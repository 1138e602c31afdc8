/*
 * Exercises the fm.qrcode bridge with real bitmap rendering and with storage and camera
 * permissions granted before the Page exists. encodeThenDecode round-trips text through toString,
 * toFile and fromFile. The camera tests open the scanner view, feed it a synthetic preview frame
 * through the shadow camera, and check the callback answer and that the scanner goes away. The
 * call helper returns the callback result from page.result, while direct returns the synchronous
 * answer string.
 */
package com.garvalio.fm.plugins.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.garvalio.fm.R;
import com.garvalio.fm.core.Page;
import com.garvalio.fm.core.Permission;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives bitmaps real pixels, which drawing, compressing and decoding codes
 * all depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Page page;

    @Before
    public void start() {
        // Both grants precede new Page() so that no call here stops for a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.CAMERA);
        page = new Page();
    }

    private Object call(String method, JSONObject args) {
        return page.result(page.call("fm.qrcode", method, args.toString()));
    }

    private String direct(String method) {
        return page.direct("fm.qrcode", method, "{}");
    }

    private File png(Bitmap bitmap) throws Exception {
        // Writes the bitmap as a lossless PNG into a fresh temporary file and returns the file.
        File f = tmp.newFile();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        return f;
    }

    @Test
    public void encodeThenDecode() throws Exception {
        // A solid red 40 by 40 logo, together with custom fore and back colours, checks that a
        // styled code still decodes.
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        // toString answers the image as Base64. It is decoded with NO_WRAP and written to a .jpg
        // file so that fromFile can read it back.
        String base64 = (String) call("toString", new JSONObject().put("content", "fm-qr ü").put("foreColor", "#0000aa")
                .put("backColor", "#ffffee").put("logo", png(logo).getPath()));
        File fromString = tmp.newFile("s.jpg");
        Files.write(fromString.toPath(), Base64.decode(base64, Base64.NO_WRAP));
        assertEquals("fm-qr ü", call("fromFile", new JSONObject().put("path", fromString.getPath())));

        String path = tmp.getRoot() + "/code.jpg";
        // Writing to the same path twice and reading back the second text checks that toFile
        // replaces an existing file.
        assertEquals(true, call("toFile", new JSONObject().put("content", "to file").put("path", path)));
        assertEquals("to file", call("fromFile", new JSONObject().put("path", path)));
        assertEquals(true, call("toFile", new JSONObject().put("content", "again").put("path", path)));
        assertEquals("again", call("fromFile", new JSONObject().put("path", path)));

        // A plain white image holds no code, so fromFile answers an error: string.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertTrue(String.valueOf(call("fromFile", new JSONObject().put("path", png(blank).getPath()))).startsWith("error:"));
    }

    private View scanner() {
        return page.activity.getWindow().getDecorView().findViewById(R.id.preview);
    }

    /** Feeds the camera a preview frame that shows a QR code of text. */
    private void showCode(String text) throws Exception {
        // The camera is a private field of ScannerView, read by reflection, so the test can reach
        // its shadow.
        java.lang.reflect.Field field = ScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code square is 20 px smaller than the preview height, leaving a 10 px margin. For
        // example, a 640x480 preview gives a 460 by 460 matrix placed at 10,10.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height - 20, size.height - 20);
        // NV21 size: a full luminance plane of width times height followed by half as many chroma
        // bytes. 640x480 gives 460800 bytes. Only the luminance plane is written here, and chroma
        // stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A pixel is dark only inside the square shifted by the 10 px margin and where the
                // matrix bit is set. Dark pixels get luminance 0 and all others 255.
                boolean dark = x >= 10 && y >= 10 && x - 10 < code.getWidth() && y - 10 < code.getHeight() && code.get(x - 10, y - 10);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback that the scanner registered on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void cameraScansAndStops() throws Exception {
        // Opens the scanner at x 10, y 20, 300 by 400, with aim as its caption.
        String callback = page.call("fm.qrcode", "fromCamera",
                new JSONObject().put("x", 10).put("y", 20).put("width", 300).put("height", 400).put("text", "aim").toString());
        Page.pump();
        View content = (View) scanner().getParent();
        assertEquals(10f, content.getX(), 0);
        // Only a lower bound is checked for y, since the view may sit below 20.
        assertTrue(content.getY() >= 20);
        assertEquals("aim", ((TextView) content.findViewById(R.id.text)).getText().toString());
        // resize with only x and width moves and narrows the view but keeps the 400 height.
        page.direct("fm.qrcode", "resize", new JSONObject().put("x", 5).put("width", 200).toString());
        Page.pump();
        assertEquals(5f, content.getX(), 0);
        assertEquals(200, content.getLayoutParams().width);
        assertEquals(400, content.getLayoutParams().height);
        assertEquals("true", direct("isOpen"));
        direct("flashTorch");
        assertEquals("true", direct("isFlashOn"));
        direct("flashOff");
        assertEquals("false", direct("isFlashOn"));
        showCode("scanned text");
        // One decoded frame answers the callback with the text. After a pump, the scanner view is
        // removed and isOpen reads false.
        assertEquals("scanned text", page.result(callback));
        Page.pump();
        assertNull(scanner());
        assertEquals("false", direct("isOpen"));
    }

    @Test
    public void pauseResumeAndNewPageStop() throws Exception {
        // Even with autoStop false, isOpen reads false after the first result. resume reopens the
        // scanner, and pause closes it again.
        String callback = page.call("fm.qrcode", "fromCamera", new JSONObject().put("autoStop", false).toString());
        Page.pump();
        showCode("once");
        assertEquals("once", page.result(callback));
        Page.pump();
        assertEquals("false", direct("isOpen"));
        direct("resume");
        Page.pump();
        assertEquals("true", direct("isOpen"));
        direct("pause");
        Page.pump();
        assertEquals("false", direct("isOpen"));
        direct("resume");
        Page.pump();
        // A new page starting in the WebView removes the open scanner.
        shadowOf(page.webView()).getWebViewClient().onPageStarted(null, "about:blank", null);
        Page.pump();
        assertNull(scanner());
    }

    @Test
    public void refusedCameraAnswersPermissionDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Permission.CAMERA);
        String callback = page.call("fm.qrcode", "fromCamera", "{}");
        // Delivers the refusal for request code 16 directly to the activity, which answers the
        // pending callback with error:permission denied.
        page.activity.onRequestPermissionsResult(16, Permission.CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("error:permission denied", page.result(callback));
    }
}
