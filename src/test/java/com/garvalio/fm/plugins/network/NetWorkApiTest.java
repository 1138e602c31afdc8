/*
 * Tests the fm.network plug-in against a local HttpServer on a port the system picks. Requests go
 * through page.direct, whose return value is the key the later answers carry, and Page.result or
 * find then reads those answers. The server echoes method, URI, the X-Fm header and the body, so
 * each test can check what the plug-in actually sent, while /file and /slow serve a download and a
 * delayed reply. Other tests cover saved params and cookies, network status events, URL encoding
 * and an unreachable port.
 */
package com.garvalio.fm.plugins.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvalio.fm.core.Page;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class NetWorkApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Root URL built from the port the system picked for the server in start.
     */
    private String base;
    private Page page;

    /** The user's server: /slow waits, /file serves 100 KB, anything else echoes the request. */
    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            // The request body is read in full first so the echo can include it.
            byte[] body = read(ex.getRequestBody());
            byte[] out;
            if (ex.getRequestURI().getPath().equals("/file")) {
                // 100 KB of zero bytes, giving the download a known length.
                out = new byte[100 * 1024];
            } else {
                if (ex.getRequestURI().getPath().equals("/slow")) {
                    // The delay leaves time for cancelRequest to arrive before any answer.
                    sleep(1500);
                }
                // ISO-8859-1 maps each byte to one char and back, so the body is echoed byte for
                // byte; a missing X-Fm header prints as null.
                out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " h=" + ex.getRequestHeaders().getFirst("X-Fm")
                        + " " + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            }
            // The length is given up front and matches the body written next.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page = new Page();
    }

    @After
    public void stop() {
        // stop(0) closes the server without waiting, after each test.
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream and, with a non-empty buffer, does not return 0, so > 0
        // ends the loop only at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private String request(JSONObject args) {
        // direct returns the plug-in's immediate answer, which for request is the key its later
        // answers are sent under.
        return page.direct("fm.network", "request", args.toString());
    }

    @Test
    public void requestMethodsWithHeaderAndData() throws Exception {
        JSONObject header = new JSONObject().put("X-Fm", "yes");
        String key = request(new JSONObject().put("url", base + "/a?q=1").put("header", header));
        // A GET has no body, hence the trailing space after h=yes.
        assertEquals("GET /a?q=1 h=yes ", page.result(key));
        // The method is given in lower case and still sent as POST; the data string becomes the
        // body unchanged.
        key = request(new JSONObject().put("url", base + "/b").put("method", "post").put("data", "{\"n\":1}"));
        assertEquals("POST /b h=null {\"n\":1}", page.result(key));
        assertTrue(((String) page.result(request(new JSONObject().put("url", base + "/c").put("method", "put")))).startsWith("PUT /c"));
        assertTrue(((String) page.result(request(new JSONObject().put("url", base + "/d").put("method", "delete")))).startsWith("DELETE /d"));
    }

    @Test
    public void uploadWholeAndFragment() throws Exception {
        File f = tmp.newFile("up.txt");
        Files.write(f.toPath(), "0123456789".getBytes());
        // upload sends a multipart POST with the file under field doc and each data entry as its
        // own part.
        JSONObject args = new JSONObject().put("url", base + "/up").put("method", "upload").put("path", f.getPath())
                .put("fileField", "doc").put("data", new JSONObject().put("who", "me"));
        String whole = (String) page.result(request(args));
        assertTrue(whole, whole.startsWith("POST /up") && whole.contains("name=\"doc\"; filename=\"up.txt\"")
                && whole.contains("0123456789") && whole.contains("name=\"who\"") && whole.contains("me"));
        // With fragment set, only fragmentSize bytes from fragmentOffset are sent: offset 3, size
        // 4 gives 3456 as the part body.
        String part = (String) page.result(request(args.put("fragment", true).put("fragmentSize", 4).put("fragmentOffset", 3)));
        assertTrue(part, part.contains("\r\n\r\n3456\r\n") && !part.contains("0123"));
        // From offset 8 only 2 of the 10 bytes remain, so the fragment shrinks to 89.
        String last = (String) page.result(request(args.put("fragmentOffset", 8)));
        assertTrue(last, last.contains("\r\n\r\n89\r\n"));
        File none = new File(tmp.getRoot(), "none.txt");
        // A missing file answers an error and is not created by the attempt.
        assertTrue(String.valueOf(page.result(request(args.put("path", none.getPath())))).startsWith("error:"));
        assertFalse(none.exists());
    }

    @Test
    public void downloadWithProgress() throws Exception {
        String path = tmp.getRoot() + "/down.bin";
        String key = request(new JSONObject().put("url", base + "/file").put("method", "download").put("path", path));
        // The final answer of a download is the saved path.
        assertEquals(path, page.result(key));
        assertEquals(100 * 1024, new File(path).length());
        List<JSONArray> answers = page.find("fmResponse", key);
        // The answer just before the final one must be a progress report whose total is the full
        // 102400 bytes.
        JSONObject progress = answers.get(answers.size() - 2).getJSONObject(2);
        assertEquals("progress", answers.get(answers.size() - 2).getString(1));
        assertEquals(100 * 1024, progress.getLong("total"));
    }

    @Test
    public void cancelledRequestAnswersNothing() throws Exception {
        String key = request(new JSONObject().put("url", base + "/slow"));
        // The wait lets the request reach the server, which then sleeps 1.5 s before replying.
        sleep(300);
        page.direct("fm.network", "cancelRequest", new JSONObject().put("key", key).toString());
        // Pumping for 2.5 s outlasts the server's delay, so a late answer would have been recorded
        // by now.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
            Page.pump();
        }
        // A cancelled request sends neither data nor an error.
        assertTrue(page.find("fmResponse", key).isEmpty());
    }

    @Test
    public void savedParamsJoinLaterUrls() throws Exception {
        // Params saved for a URL apply to URLs starting with it: base/api/x gets token=t1, both
        // from getParams and as a query added to the request.
        page.direct("fm.network", "saveParams", new JSONObject().put("url", base + "/api/").put("token", "t1").toString());
        assertEquals("{\"token\":\"t1\"}", page.direct("fm.network", "getParams", new JSONObject().put("url", base + "/api/x").toString()));
        assertEquals("GET /api/x?token=t1 h=null ", page.result(request(new JSONObject().put("url", base + "/api/x"))));
        // An unrelated URL has no saved params and answers an empty string.
        assertEquals("", page.direct("fm.network", "getParams", new JSONObject().put("url", "http://other/api/").toString()));
    }

    @Test
    public void cookies() throws Exception {
        String url = new JSONObject().put("url", base + "/api/").toString();
        // Cookies saved for a URL are read back as JSON; clearCookie with empty args wipes them,
        // after which getCookie answers empty.
        page.direct("fm.network", "saveCookie", new JSONObject().put("url", base + "/api/").put("sid", "42").toString());
        assertEquals("{\"sid\":\"42\"}", page.direct("fm.network", "getCookie", url));
        page.direct("fm.network", "clearCookie", "{}");
        assertEquals("", page.direct("fm.network", "getCookie", url));
    }

    @Test
    public void statusChangedAndGetNetStatus() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network, and the broadcast tells the plug-in to
        // check again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two statusChanged events are awaited and the second must carry WIFI.
        assertEquals(NetStatus.WIFI, page.waitFor("fmEvent", "statusChanged", 2).get(1).getInt(1));
        // With no active network, getNetStatus is expected to send a third event carrying NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        page.direct("fm.network", "getNetStatus", "{}");
        assertEquals(NetStatus.NONE, page.waitFor("fmEvent", "statusChanged", 3).get(2).getInt(1));
    }

    @Test
    public void encodeAndUnreachableServer() throws Exception {
        // Form encoding: space becomes +, and &, = and / become %26, %3D and %2F.
        assertEquals("a+b%26c%3D%2F", page.direct("fm.network", "encode", new JSONObject().put("url", "a b&c=/").toString()));
        int port;
        // The socket is closed at once, so nothing listens on the port it got when the request
        // runs.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Object answer = page.result(request(new JSONObject().put("url", "http://127.0.0.1:" + port + "/")));
        assertTrue(String.valueOf(answer).startsWith("error:"));
    }
}
