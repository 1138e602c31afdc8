/*
 * Exercises the fm.file plug-in end to end through the launcher: each test sends JSON arguments
 * with page.call and checks what Page.result returns, which is the answer data on success or
 * error: followed by the message. Files live in a TemporaryFolder, and storage permission is
 * granted before each Page is built; the last test denies it afterwards to see the plug-in ask and
 * fail. Together the tests cover digests, read and write, inspection, directory creation and
 * removal, splitting, Base64, zip, copy and move.
 */
package com.garvalio.fm.plugins.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Base64;

import com.garvalio.fm.core.Page;
import com.garvalio.fm.core.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class FileApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Page page;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.STORAGE);
        page = new Page();
    }

    /**
     * Builds the args object from alternating keys and values, so call("read", "path", p) sends
     * {"path":p}; an odd count throws ArrayIndexOutOfBoundsException. It returns whatever
     * Page.result gives, which is null if no final answer came within 10 s.
     */
    private Object call(String method, Object... keyValues) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return page.result(page.call("fm.file", method, args.toString()));
    }

    /**
     * Creates parent folders first, so names like d/a.txt work, and writes the text as UTF-8.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void md5AndAppPaths() throws Exception {
        // The file holds the three bytes abc and the answer is compared with a fixed lowercase hex
        // digest; a missing file answers an error instead.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("getMD5", "path", file("abc", "abc").getPath()));
        assertEquals("error:file not found", call("getMD5", "path", tmp.getRoot() + "/missing"));
        assertEquals("com.garvalio.fm", call("getPackageName"));
        assertTrue(((String) call("getStorageDir")).length() > 0);
    }

    @Test
    public void writeThenRead() throws Exception {
        String path = tmp.getRoot() + "/dir/note.txt";
        assertEquals(true, call("write", "path", path, "data", "héllo"));
        assertEquals("héllo", call("read", "path", path));
        // 5000 copies of é take two UTF-8 bytes each, so this round trip covers a larger file of
        // multi-byte text that overwrites the earlier one.
        String text = "a" + "é".repeat(5000);
        assertEquals(true, call("write", "path", path, "data", text));
        assertEquals(text, call("read", "path", path));
        assertEquals("error:file not found", call("read", "path", tmp.getRoot() + "/none"));
    }

    @Test
    public void inspect() throws Exception {
        File f = file("d/a.txt", "12345");
        assertEquals(true, call("exists", "path", f.getPath()));
        assertEquals(true, call("isFile", "path", f.getPath()));
        assertEquals(false, call("isDirectory", "path", f.getPath()));
        assertEquals(true, call("isDirectory", "path", f.getParent()));
        // The directory holds only the 5-byte file, and info on it is expected to report length 5
        // and isDirectory true.
        JSONObject info = (JSONObject) call("info", "path", f.getParent());
        assertEquals(5, info.getLong("length"));
        assertEquals(true, info.getBoolean("isDirectory"));
        JSONArray list = (JSONArray) call("list", "path", f.getParent());
        // list answers full paths, not bare names; listing a plain file answers file not found.
        assertEquals(f.getPath(), list.getString(0));
        assertEquals("error:file not found", call("list", "path", f.getPath()));
    }

    @Test
    public void createMkdirsDeleteRmdirs() throws Exception {
        String dir = tmp.getRoot() + "/x/y";
        assertEquals(true, call("mkdirs", "path", dir));
        assertEquals(true, call("create", "path", dir + "/f"));
        assertTrue(new File(dir, "f").isFile());
        assertEquals(true, call("delete", "path", dir + "/f"));
        assertEquals(true, call("create", "path", dir + "/g"));
        // rmdirs removes x together with y and the file g still inside it.
        assertEquals(true, call("rmdirs", "path", tmp.getRoot() + "/x"));
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void splitBySize() throws Exception {
        File f = file("big", "0123456789");
        String dest = tmp.getRoot() + "/parts";
        // 10 bytes cut into parts of 4 give 3 parts named 0, 1 and 2 holding 4, 4 and 2 bytes, so
        // the last one holds 89.
        JSONObject out = (JSONObject) call("split", "path", f.getPath(), "dest", dest, "size", 4);
        assertEquals(3, out.getInt("count"));
        assertEquals(10, out.getLong("length"));
        assertEquals("89", new String(Files.readAllBytes(new File(dest, "2").toPath())));
        // Without dest the split answers dest not set.
        assertEquals("error:dest not set", call("split", "path", f.getPath()));
    }

    @Test
    public void base64EncodeThenDecode() throws Exception {
        // The encoding must match Android's Base64 with NO_WRAP, so it carries no line breaks.
        String base64 = (String) call("base64Encode", "path", file("b", "fm bytes").getPath());
        assertEquals(Base64.encodeToString("fm bytes".getBytes(), Base64.NO_WRAP), base64);
        // base64Decode answers the bytes as a JSON array of numbers, cast back to byte one by one.
        JSONArray bytes = (JSONArray) call("base64Decode", "base64", base64);
        byte[] decoded = new byte[bytes.length()];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = (byte) bytes.getInt(i);
        }
        assertArrayEquals("fm bytes".getBytes(), decoded);
    }

    @Test
    public void zipThenUnzipAndRefuseEntryOutsideTarget() throws Exception {
        file("src/a.txt", "A");
        file("src/sub/b.txt", "B");
        file("src/名字.txt", "N");
        String zip = tmp.getRoot() + "/out.zip";
        // Non-ASCII characters in an entry name and in the target folder check that names survive
        // the round trip.
        assertEquals(true, call("zip", "from", tmp.getRoot() + "/src", "to", zip));
        String to = tmp.getRoot() + "/解压";
        assertEquals(true, call("unZip", "from", zip, "to", to));
        // Entries keep the source folder's own name, so src/sub/b.txt appears under the target.
        assertEquals("B", new String(Files.readAllBytes(new File(to, "src/sub/b.txt").toPath())));
        assertEquals("N", new String(Files.readAllBytes(new File(to, "src/名字.txt").toPath())));

        // An entry named ../escaped.txt resolves outside the target; unZip must answer an error
        // saying so and leave no file beside the target.
        File evil = new File(tmp.getRoot(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil));
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(1);
        out.close();
        Object answer = call("unZip", "from", evil.getPath(), "to", to);
        assertTrue(String.valueOf(answer).startsWith("error:zip entry is outside"));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void copyAndMove() throws Exception {
        File f = file("c.txt", "copy me");
        String copy = tmp.getRoot() + "/copies/c.txt";
        assertEquals(true, call("copy", "from", f.getPath(), "to", copy));
        assertEquals("copy me", new String(Files.readAllBytes(new File(copy).toPath())));
        // A target ending in a slash is treated as a folder, so the file lands as moved/c.txt and
        // the source is gone.
        assertEquals(true, call("move", "from", copy, "to", tmp.getRoot() + "/moved/"));
        assertTrue(new File(tmp.getRoot(), "moved/c.txt").isFile());
        assertFalse(new File(copy).exists());
        // Copying from the path just moved away fails; after another pump exactly one answer for
        // that callback must exist, so a failure is not answered twice.
        String callback = page.call("fm.file", "copy", new JSONObject().put("from", copy).put("to", tmp.getRoot() + "/z").toString());
        assertEquals("error:file not found", page.result(callback));
        Page.pump();
        assertEquals(1, page.find("fmResponse", callback).size());

        file("dir/in.txt", "D");
        // Folders copy with their content, and a moved folder leaves no source behind.
        assertEquals(true, call("copy", "from", tmp.getRoot() + "/dir", "to", tmp.getRoot() + "/dir2"));
        assertEquals(true, call("move", "from", tmp.getRoot() + "/dir2", "to", tmp.getRoot() + "/dir3"));
        assertEquals("D", new String(Files.readAllBytes(new File(tmp.getRoot(), "dir3/in.txt").toPath())));
        assertFalse(new File(tmp.getRoot(), "dir2").exists());
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Permission.STORAGE);
        // With empty args, exists answers false without prompting for permission.
        String callback = page.call("fm.file", "exists", "{}");
        // exists needs no permission; isFile asks for it.
        assertEquals(false, page.result(callback));
        callback = page.call("fm.file", "isFile", new JSONObject().put("path", "/").toString());
        // isFile asks for the storage permissions instead of answering at once; its answer waits
        // for the request result.
        assertArrayEquals(Permission.STORAGE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        // Every permission comes back denied, which turns the pending call into a permission
        // denied error.
        page.activity.onRequestPermissionsResult(17, Permission.STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("error:permission denied", page.result(callback));
    }
}
