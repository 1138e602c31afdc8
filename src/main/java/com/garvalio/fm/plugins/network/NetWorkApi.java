/*
 * Exposes HTTP networking to the plugin host under the name fm.network: plain requests, multipart
 * uploads of whole files or byte fragments, downloads to a file, saved per-URL query parameters,
 * cookies, URL encoding, cancellation and network-status reports. request builds xUtils
 * RequestParams inside an async block, picks a RequestCallBack or DownloadCallBack, and stores the
 * returned Cancelable in cancelables under the response's callback id; cancelRequest looks that id
 * up, and each callback removes it when it finishes. savedParams is shared by saveParams, both
 * getParams overloads and request, which appends matching saved values to the query string. The
 * activity lifecycle sets up xUtils, which x.http() in request relies on, and owns the
 * network-status receiver.
 */
package com.garvalio.fm.plugins.network;

import android.util.Log;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public final class NetWorkApi extends PluginBase {

    /**
     * Static, so every NetWorkApi instance shares one status watcher and one listener slot; the
     * most recent onCreate's listener is the one that receives changes.
     */
    private static NetStatus netStatus = new NetStatus();

    /**
     * Built once when the class loads; upload looks up the lower-case-sensitive file extension
     * here to choose the part's content type.
     */
    private static HashMap<String, String> mimeTypes = getMimes();

    /**
     * The anonymous ActivityEvent ties setup and teardown to the host activity instead of to this
     * constructor, so nothing network-related runs until onCreate fires.
     */
    public NetWorkApi() {
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                // xUtils must be initialised with the application before x.http() is used by
                // request.
                initSDK();
                // Forwards every status change to the host as a "statusChanged" result carrying
                // the integer status.
                netStatus.setNetStatusResult(new NetStatus.NetStatusResult() {
                    @Override
                    public void statusChanged(int status) {
                        onResult("statusChanged", status);
                    }
                });
                netStatus.registerReceiver(context);
                // Queries the current status once right after registering, so the host gets an
                // initial value without waiting for a change broadcast.
                netStatus.getNetStatusResult(context);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Unregisters the receiver registered in onCreate; the static watcher itself stays
                // alive for later activities.
                netStatus.unRegisterReceiver(context);
            }
        };
    }

    @Override
    public String name() {
        // Identifier under which the host routes calls to this plugin.
        return "fm.network";
    }

    /**
     * 初始化sdk
     */
    private void initSDK() {
        x.Ext.init(context.getApplication());
        x.Ext.setDebug(false); // 不输出debug日志
    }

    /**
     * Maps a response's callback id to the running request's Cancelable; filled by request, read
     * by cancelRequest, and cleared by the callbacks' onFinished.
     */
    private HashMap<String, Callback.Cancelable> cancelables = new HashMap<>();

    /**
     * Receives a download's progress and result; the final success or error is reported exactly
     * once through onFinished or onError.
     */
    private class DownloadCallBack implements Callback.ProgressCallback<File> {

        private PluginResponse response;

        private String data;

        /**
         * Set by onError so onFinished does not also report success for the same transfer.
         */
        private boolean hasError = false;

        /**
         * Supplied by request after x.http().request returns, and passed back with every progress,
         * error and success report.
         */
        private Callback.Cancelable cancelable;

        DownloadCallBack(PluginResponse response) {
            this.response = response;
        }

        public void setCancelable(Callback.Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onWaiting() {

        }

        @Override
        public void onStarted() {
            // Resets state at the start of a transfer so a reused callback does not carry an old
            // path or error flag.
            data = "";
            hasError = false;
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // Sends total and current byte counts; isLoading is true while current is below total,
            // e.g. 400 of 1000 gives true and 1000 of 1000 gives false.
            response.onProgress(getJSONObject(new String[]{"total", "current", "isLoading"}, new Object[]{total, current, current < total}), cancelable);
        }

        @Override
        public void onSuccess(File result) {
            // Holds only the saved file's absolute path; it is delivered in onFinished, not here.
            data = result.getAbsolutePath();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            response.onError(ex.getMessage(), cancelable);
            hasError = true;
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        /**
         * Runs last in the xUtils callback order, so the cancelables entry is dropped here and
         * success is reported only if onError did not run.
         */
        @Override
        public void onFinished() {
            cancelables.remove(response.getCallback());
            if (!hasError) {
                response.onSuccess(data, cancelable);
            }
        }
    }

    /**
     * Same flow as DownloadCallBack, but the result is the response body as text.
     */
    private class RequestCallBack implements Callback.ProgressCallback<String> {

        private PluginResponse response;

        private String data;

        private boolean hasError = false;

        private Callback.Cancelable cancelable;

        RequestCallBack(PluginResponse response) {
            this.response = response;
        }

        public void setCancelable(Callback.Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void onWaiting() {

        }

        @Override
        public void onStarted() {
            data = "";
            hasError = false;
        }


        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            response.onProgress(getJSONObject(new String[]{"total", "current", "isLoading"}, new Object[]{total, current, current < total}), cancelable);
        }

        @Override
        public void onSuccess(String result) {
            // Appends rather than assigns, starting from the empty string set in onStarted.
            data += result;
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            response.onError(ex.getMessage(), cancelable);
            hasError = true;
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        @Override
        public void onFinished() {
            // Removing by callback id keeps cancelables from holding finished requests.
            cancelables.remove(response.getCallback());
            if (!hasError) {
                response.onSuccess(data, cancelable);
            }
        }

    }

    /**
     * Returns the callback id at once while the request is assembled and started on the async
     * block; the same id is the key a caller passes to cancelRequest.
     */
    private String request(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Strips every backslash from the URL, e.g. an escaped "\/" becomes "/".
                String url = request.getString("url", "").replaceAll("\\\\", "");
                RequestParams requestParams = new RequestParams();
                requestParams.setUri(url);
                // One "timeout" argument drives both connect and read timeouts; when absent each
                // keeps the library's current default.
                requestParams.setConnectTimeout(request.getInt("timeout", requestParams.getConnectTimeout()));
                requestParams.setReadTimeout(request.getInt("timeout", requestParams.getReadTimeout()));
                requestParams.setCharset(request.getString("charset", requestParams.getCharset()));
                // A cache size of zero keeps responses from being served out of the xUtils cache.
                requestParams.setCacheSize(0);
                requestParams.setUseCookie(request.getBoolean("useCookie", true));

                Callback.ProgressCallback callback;
                HttpMethod httpMethod = HttpMethod.GET;
                String method = request.getString("method", "get");

                // For every method except upload, a "data" string is sent as a JSON body; upload
                // instead spreads data into multipart fields below.
                if (request.has("data") && !method.equals("upload")) {
                    requestParams.setAsJsonContent(true);
                    requestParams.setBodyContent(request.getString("data", ""));
                }

                if (method.equals("upload")) {
                    requestParams.setMultipart(true);
                    callback = new RequestCallBack(response);
                    if (request.has("data")) {
                        // Each key of the data object becomes a separate multipart text field, its
                        // value read with getString.
                        JSONObject jobj = request.getJSONObject("data", new JSONObject());
                        if (jobj != null) {
                            Iterator<String> iterator = jobj.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                requestParams.addBodyParameter(key, jobj.getString(key));
                            }
                        }
                    }
                    String path = request.getString("path", "");
                    String fileName = new File(path).getName();
                    String fileField = request.getString("fileField", "files[]");
                    // The extension is whatever follows the last dot in the whole path, e.g.
                    // "/x/a.PNG" gives "PNG", which has no entry because the keys are lower case,
                    // so contentType stays null.
                    String extension = path.contains(".") ? path.substring(path.lastIndexOf(".") + 1) : "";
                    String contentType = null;

                    if (mimeTypes.containsKey(extension)) {
                        contentType = mimeTypes.get(extension).toLowerCase();
                    }
                    // Fragment mode uploads only one slice of the file, letting a caller send a
                    // large file in several requests by advancing fragmentOffset.
                    if (request.getBoolean("fragment", false)) {
                        // Default slice size is 2 MiB, 2097152 bytes.
                        int fragmentSize = request.getInt("fragmentSize", 1024 * 1024 * 2);
                        byte[] buffer = new byte[fragmentSize];
                        try (RandomAccessFile fragmentFile = new RandomAccessFile(path, "r")) {
                            fragmentFile.seek(request.getInt("fragmentOffset", 0));
                            // The buffer is trimmed to the bytes actually read; at end of file
                            // read returns -1, clamped to 0, giving an empty part. E.g. a
                            // 5242880-byte file read from offset 4194304 with the default size
                            // yields 1048576 bytes.
                            buffer = Arrays.copyOf(buffer, Math.max(fragmentFile.read(buffer), 0));
                            Log.e("qqq", "run: " + contentType + "    rrrrrr     " + fileName + "    " + fileField);
                            requestParams.addBodyParameter(fileField, buffer, contentType, fileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a read failure the error is reported and the request is never
                            // started, so nothing is added to cancelables.
                            response.onError(e.getMessage());
                            return;
                        }
                    } else {
                        // Whole-file mode hands the File to xUtils rather than reading it into
                        // memory here.
                        requestParams.addBodyParameter(fileField, new File(path), contentType, fileName);

                    }

                    httpMethod = HttpMethod.POST;
                } else if (method.equals("download")) {
                    // Without a "path" argument the file lands in the app's files directory under
                    // a random UUID name, so repeated downloads never collide by default.
                    String path = request.getString("path", new File(context.getFilesDir(), UUID.randomUUID().toString()).toString());
                    requestParams.setMultipart(true);
                    // Auto-resume with auto-rename off continues a partial file at the same path
                    // instead of writing a new name.
                    requestParams.setAutoResume(true);
                    requestParams.setAutoRename(false);
                    requestParams.setSaveFilePath(new File(path).getAbsolutePath());

                    httpMethod = HttpMethod.GET;
                    callback = new DownloadCallBack(response);
                } else {
                    // Only post, put and delete change the verb; any other method string,
                    // including the default "get", stays GET.
                    if ("post".equals(method)) {
                        httpMethod = HttpMethod.POST;
                    } else if ("put".equals(method)) {
                        httpMethod = HttpMethod.PUT;
                    } else if ("delete".equals(method)) {
                        httpMethod = HttpMethod.DELETE;
                    }
                    callback = new RequestCallBack(response);
                }

                // Unless useParams is false, parameters stored by saveParams for this URL's path
                // or host are appended to the query string.
                if (request.getBoolean("useParams", true)) {
                    JSONObject json = getParams(url);
                    if (json != null) {
                        // Joins with "&" when the URL already has a query, else starts one with
                        // "?"; e.g. ".../a?x=1" plus saved {"t":"k"} becomes ".../a?x=1&t=k" after
                        // the trailing "&" is cut off.
                        url = url + (url.contains("?") ? "&" : "?");

                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Only values are URL-encoded as UTF-8; keys are inserted as stored.
                            url = url + key + "=" + URLEncoder.encode(String.valueOf(json.get(key)), "UTF-8") + "&";
                        }
                        url = url.substring(0, url.length() - 1);
                        requestParams.setUri(url);
                    }
                }

                FmLog.i("url:" + url);

                if (request.has("header")) {
                    JSONObject object = request.getJSONObject("header", new JSONObject());
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        requestParams.setHeader(key, object.getString(key));
                    }
                }

                // The chosen callback goes to xUtils here, while its cancelable field is filled
                // only after this call returns.
                Callback.Cancelable cancelable = x.http().request(httpMethod, requestParams, callback);

                // Registered under the callback id so cancelRequest can find it by the same key
                // the caller received from request.
                cancelables.put(response.getCallback(), cancelable);

                // Both callback types keep a Cancelable to pass back with their reports, so the
                // one just created is given it.
                if (callback instanceof RequestCallBack) {
                    ((RequestCallBack) callback).setCancelable(cancelable);
                } else {
                    ((DownloadCallBack) callback).setCancelable(cancelable);
                }

            }
        }, null);
        return response.getCallback();
    }

    private JSONObject savedParams = new JSONObject();

    /**
     * 保存参数
     *
     * @param request
     * @return
     */
    private String saveParams(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                url = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");
                request.remove("url");
                savedParams.put(url, request.getArgs());
                return "";
            }
        });
    }

    /**
     * 读取参数
     *
     * @param request
     * @return
     */
    private String getParams(final PluginRequest request) {
        // Returns the saved parameters for the given URL as JSON text, or an empty string when
        // neither key has an entry.
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                JSONObject json = getParams(url);
                return json != null ? json.toString() : "";
            }
        });
    }

    /**
     * 读取参数
     *
     * @param url
     * @return
     */
    private JSONObject getParams(String url) {
        try {
            String domain = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");
            if (!savedParams.isNull(domain)) {
                return savedParams.getJSONObject(domain);
            }

            domain = "http://" + url.replaceAll(".*//([^/]*/?).*", "$1");
            if (!savedParams.isNull(domain)) {
                return savedParams.getJSONObject(domain);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存cookie
     *
     * @param request
     * @return
     */
    private String saveCookie(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                // Uses the xUtils database-backed store, the same one consulted when useCookie is
                // on in request.
                DbCookieStore cookieStore = DbCookieStore.INSTANCE;

                String url = request.getString("url", "");
                url = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");

                request.remove("url");

                // The cookie's name is the normalised URL and its value is the request's string
                // form after "url" was removed.
                HttpCookie cookie = new HttpCookie(url, request.toString());
                cookieStore.add(URI.create(url), cookie);


                return "";
            }
        });
    }

    /**
     * Empties the persistent cookie store for every URI, not only one domain.
     */
    private void clearCookie() {
        DbCookieStore cookieStore = DbCookieStore.INSTANCE;
        cookieStore.removeAll();
    }


    /**
     * The result comes back through the statusChanged listener set in onCreate, not as a return
     * value.
     */
    private void getNetStatus() {
        netStatus.getNetStatusResult(context);
    }


    /**
     * 获取cookie
     *
     * @param request
     * @return
     */
    private String getCookie(final PluginRequest request) {
        // Looks up cookies for the host-plus-segment URI first and falls back to host-only, using
        // the same normalisation as saveCookie; from the list it returns the last cookie's value,
        // or an empty string when both lookups are empty.
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                String domain = "http://" + url.replaceAll(".*//([^/]*/[^/]*/?).*", "$1");
                String cookie = "";

                DbCookieStore cookieStore = DbCookieStore.INSTANCE;
                List<HttpCookie> cookies = cookieStore.get(URI.create(domain));
                if (!cookies.isEmpty()) {
                    HttpCookie httpCookie = cookies.get(cookies.size() - 1);
                    cookie = httpCookie.getValue();
                } else {
                    cookies = cookieStore.get(URI.create("http://" + url.replaceAll(".*//([^/]*/?).*", "$1")));
                    if (!cookies.isEmpty()) {
                        HttpCookie httpCookie = cookies.get(cookies.size() - 1);
                        cookie = httpCookie.getValue();
                    }
                }

                return cookie;
            }
        });
    }

    /**
     * Encodes the whole URL string as one form-encoded component, so ":" and "/" are escaped too;
     * if UTF-8 were unavailable the input is returned unchanged.
     */
    private String encode(final PluginRequest request) {
        return sync(new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String url = request.getString("url", "");
                try {
                    url = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return url;
            }
        }, null);
    }

    /**
     * The "key" argument is the callback id returned by request; unknown or already cancelled keys
     * are ignored, and a cancelled entry is removed at once rather than waiting for onFinished.
     */
    private void cancelRequest(final PluginRequest request) {
        sync(new SyncBlock() {
            @Override
            public String run() throws Throwable {
                String key = request.getString("key", "");
                Callback.Cancelable cancelable = cancelables.get(key);
                if (cancelable != null && !cancelable.isCancelled()) {
                    cancelable.cancel();
                    cancelables.remove(key);
                }
                return "";
            }
        }, null);
    }

    /**
     * mime编码
     *
     * @return
     */
    private static HashMap<String, String> getMimes() {
        // Keys are lower-case extensions without the dot, matching how upload extracts them; a
        // missing extension leaves the multipart part without a content type.
        HashMap<String, String> mimes = new HashMap<String, String>();
        mimes.put("ez", "application/andrew-inset");
        mimes.put("hqx", "application/mac-binhex40");
        mimes.put("cpt", "application/mac-compactpro");

        mimes.put("doc", "application/msword");
        mimes.put("docx", "application/msword");
        mimes.put("bin", "application/octet-stream");
        mimes.put("dms", "application/octet-stream");
        mimes.put("lha", "application/octet-stream");
        mimes.put("lzh", "application/octet-stream");

        mimes.put("exe", "application/octet-stream");
        mimes.put("class", "application/octet-stream");
        mimes.put("so", "application/octet-stream");
        mimes.put("dll", "application/octet-stream");
        mimes.put("oda", "application/oda");
        mimes.put("pdf", "application/pdf");
        mimes.put("ai", "application/postscript");
        mimes.put("eps", "application/postscript");
        mimes.put("ps", "application/postscript");
        mimes.put("smi", "application/smil");
        mimes.put("smil", "application/smil");
        mimes.put("mif", "application/vnd.mif");
        mimes.put("xls", "application/vnd.ms-excel");
        mimes.put("xlsx", "application/vnd.ms-excel");
        mimes.put("ppt", "application/vnd.ms-powerpoint");
        mimes.put("pptx", "application/vnd.ms-powerpoint");

        mimes.put("wbxml", "application/vnd.wap.wbxml");
        mimes.put("wmlc", "application/vnd.wap.wmlc");
        mimes.put("wmlsc", "application/vnd.wap.wmlscriptc");
        mimes.put("bcpio", "application/x-bcpio");
        mimes.put("vcd", "application/x-cdlink");
        mimes.put("pgn", "application/x-chess-pgn");
        mimes.put("cpio", "application/x-cpio");
        mimes.put("csh", "application/x-csh");
        mimes.put("dcr", "application/x-director");
        mimes.put("dir", "application/x-director");
        mimes.put("dxr", "application/x-director");
        mimes.put("dvi", "application/x-dvi");
        mimes.put("spl", "application/x-futuresplash");
        mimes.put("gtar", "application/x-gtar");
        mimes.put("hdf", "application/x-hdf");
        mimes.put("js", "application/x-javascript");
        mimes.put("skp", "application/x-koan");
        mimes.put("skd", "application/x-koan");
        mimes.put("skt", "application/x-koan");
        mimes.put("skm", "application/x-koan");
        mimes.put("latex", "application/x-latex");
        mimes.put("nc", "application/x-netcdf");
        mimes.put("cdf", "application/x-netcdf");
        mimes.put("sh", "application/x-sh");
        mimes.put("shar", "application/x-shar");
        mimes.put("swf", "application/x-shockwave-flash");
        mimes.put("sit", "application/x-stuffit");
        mimes.put("sv4cpio", "application/x-sv4cpio");
        mimes.put("sv4crc", "application/x-sv4crc");
        mimes.put("tar", "application/x-tar");
        mimes.put("tcl", "application/x-tcl");
        mimes.put("tex", "application/x-tex");
        mimes.put("texinfo", "application/x-texinfo");
        mimes.put("texi", "application/x-texinfo");
        mimes.put("t", "application/x-troff");
        mimes.put("tr", "application/x-troff");
        mimes.put("roff", "application/x-troff");
        mimes.put("man", "application/x-troff-man");
        mimes.put("me", "application/x-troff-me");
        mimes.put("ms", "application/x-troff-ms");
        mimes.put("ustar", "application/x-ustar");
        mimes.put("src", "application/x-wais-source");
        mimes.put("xhtml", "application/xhtml+xml");
        mimes.put("xht", "application/xhtml+xml");
        mimes.put("zip", "application/zip");
        mimes.put("au", "audio/basic");
        mimes.put("snd", "audio/basic");
        mimes.put("mid", "audio/midi");
        mimes.put("midi", "audio/midi");
        mimes.put("kar", "audio/midi");
        mimes.put("mpga", "audio/mpeg");
        mimes.put("mp2", "audio/mp2");
        mimes.put("mp3", "audio/mp3");

        mimes.put("aif", "audio/x-aiff");
        mimes.put("aiff", "audio/x-aiff");
        mimes.put("aifc", "audio/x-aiff");
        mimes.put("m3u", "audio/x-mpegurl");
        mimes.put("ram", "audio/x-pn-realaudio");
        mimes.put("rm", "audio/x-pn-realaudio");
        mimes.put("rpm", "audio/x-pn-realaudio-plugin");
        mimes.put("ra", "audio/x-realaudio");
        mimes.put("wav", "audio/wav");
        mimes.put("pdb", "chemical/x-pdb");
        mimes.put("xyz", "chemical/x-xyz");
        mimes.put("bmp", "image/bmp");
        mimes.put("gif", "image/gif");
        mimes.put("ief", "image/ief");
        mimes.put("jpeg", "image/jpeg");
        mimes.put("jpg", "image/jpeg");
        mimes.put("jpe", "image/jpeg");
        mimes.put("png", "image/png");
        mimes.put("tiff", "image/tiff");
        mimes.put("tif", "image/tiff");
        mimes.put("djvu", "image/vnd.djvu");
        mimes.put("djv", "image/vnd.djvu");
        mimes.put("wbmp", "image/vnd.wap.wbmp");
        mimes.put("ras", "image/x-cmu-raster");
        mimes.put("pnm", "image/x-portable-anymap");
        mimes.put("pbm", "image/x-portable-bitmap");
        mimes.put("pgm", "image/x-portable-graymap");
        mimes.put("ppm", "image/x-portable-pixmap");
        mimes.put("rgb", "image/x-rgb");
        mimes.put("xbm", "image/x-xbitmap");
        mimes.put("xpm", "image/x-xpixmap");
        mimes.put("xwd", "image/x-xwindowdump");
        mimes.put("igs", "model/iges");
        mimes.put("iges", "model/iges");
        mimes.put("msh", "model/mesh");
        mimes.put("mesh", "model/mesh");
        mimes.put("silo", "model/mesh");
        mimes.put("wrl", "model/vrml");
        mimes.put("vrml", "model/vrml");
        mimes.put("css", "text/css");
        mimes.put("html", "text/html");
        mimes.put("htm", "text/html");
        mimes.put("asc", "text/plain");
        mimes.put("txt", "text/plain");
        mimes.put("rtx", "text/richtext");
        mimes.put("rtf", "text/rtf");
        mimes.put("sgml", "text/sgml");
        mimes.put("sgm", "text/sgml");
        mimes.put("tsv", "text/tab-separated-values");
        mimes.put("wml", "text/vnd.wap.wml");
        mimes.put("wmls", "text/vnd.wap.wmlscript");
        mimes.put("etx", "text/x-setext");
        mimes.put("xsl", "text/xml");
        mimes.put("xml", "text/xml");
        mimes.put("mpeg", "video/mpg");
        mimes.put("mpg", "video/mpg");
        mimes.put("mpe", "video/x-mpeg");
        mimes.put("qt", "video/quicktime");
        mimes.put("mov", "video/quicktime");
        mimes.put("mxu", "video/vnd.mpegurl");
        mimes.put("avi", "video/x-msvideo");
        mimes.put("movie", "video/x-sgi-movie");
        mimes.put("ice", "x-conference/x-cooltalk");
        mimes.put("3gp", "video/3gpp");
        mimes.put("mp4", "video/mp4");
        mimes.put("rp", "image/vnd.rn-realpix");
        mimes.put("qml", "application/octet-stream");
        mimes.put("xmind", "application/octet-stream");
        return mimes;
    }

}
