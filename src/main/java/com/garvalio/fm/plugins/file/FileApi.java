/*
 * Exposes device file-system operations as plugin methods: each reads string keys such as path,
 * from, to or dest from a PluginRequest and answers through a PluginResponse with either onSuccess
 * or onError. Most public methods first ask for Permission.STORAGE and stop with "permission
 * denied" if it is refused. Otherwise they queue their work in an AsyncBlock passed to async
 * together with the response, so the file I/O runs inside that block. The public methods share
 * private recursive helpers: copy, delete and length walk directory trees, and createFile with
 * mkParentFile makes a target file and any missing parents. A single static FileMD5 instance
 * serves every MD5 request.
 */
package com.garvalio.fm.plugins.file;

import android.os.Environment;
import android.util.Base64;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public final class FileApi extends PluginBase {
    /**
     * Returns the constant identifier of this plugin.
     */
    @Override
    public String name() {
        return "fm.file";
    }

    /**
     * Static, so one FileMD5 object is shared by every FileApi instance and every getMD5 call.
     */
    private static FileMD5 fileMD5 = new FileMD5();

    /**
     * Replies with whatever FileMD5.getFileMD5 returns for the file at "path", once the storage
     * permission is granted. The existence check comes first, so a missing path answers "file not
     * found" and never reaches the hashing code.
     */
    public void getMD5(final PluginRequest request, final PluginResponse response) {
        // Request code 17 is used for the storage permission by every method here that asks for
        // it. The work sits inside the receiver, so nothing touches storage until ok is reported.
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        // A refusal is logged and sent as an error, and no AsyncBlock is queued.
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        // run() is declared to throw Throwable, so I/O exceptions are not caught
                        // here; they are left to async, which receives the response alongside the
                        // block.
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File target = new File(pathname);
                                if (!target.exists()) {
                                    response.onError("file not found");
                                    return;
                                }
                                response.onSuccess(fileMD5.getFileMD5(target));
                            }
                        }, response);
                    }
                });
    }

    /**
     * Answers with the application package name from the plugin's context; no storage permission
     * is requested.
     */
    public void getPackageName(final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                response.onSuccess(context.getPackageName());
            }
        }, response);
    }

    /**
     * Answers with the absolute path of the app's internal files directory, without requesting the
     * storage permission.
     */
    public void getFilesDir(final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                response.onSuccess(context.getFilesDir().getAbsolutePath());
            }
        }, response);
    }

    /**
     * Answers with the absolute path of the shared external storage root reported by Environment,
     * without asking for the storage permission first.
     */
    public void getStorageDir(final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                response.onSuccess(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }, response);
    }

    /**
     * Unlike the other getters, this one replies on the calling thread without async, and it is
     * private.
     */
    private void getCacheDir(final PluginResponse response) {
        response.onSuccess(context.getCacheDir().getAbsolutePath());
    }

    /**
     * The only method taking a path that skips the permission request; it replies true or false
     * straight from File.exists.
     */
    public void exists(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String pathname = request.getString("path", "");
                response.onSuccess(new File(pathname).exists());
            }
        }, response);
    }

    /**
     * Replies false both for a missing path and for a directory, since File.isFile is true only
     * for an existing normal file.
     */
    public void isFile(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(new File(pathname).isFile());
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replies true only when the path exists and is a directory.
     */
    public void isDirectory(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(new File(pathname).isDirectory());
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replies with File.createNewFile: true when a new empty file was made, false when something
     * already exists at the path. A missing parent directory makes it throw an IOException out of
     * run().
     */
    public void create(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(new File(pathname).createNewFile());
                            }
                        }, response);
                    }
                });
    }

    /**
     * Removes the path through the private recursive delete helper, so a directory is emptied
     * before it is removed. Replies false if any single deletion along the way fails.
     */
    public void delete(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(delete(new File(pathname)));
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replies with File.mkdirs, which is false when the directory already exists as well as when
     * creation fails.
     */
    public void mkdirs(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(new File(pathname).mkdirs());
                            }
                        }, response);
                    }
                });
    }

    /**
     * Runs the same recursive delete as delete(), so it removes plain files as well as
     * directories.
     */
    public void rmdirs(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                response.onSuccess(delete(new File(pathname)));
                            }
                        }, response);
                    }
                });
    }

    /**
     * Cuts the file at "path" into numbered pieces of "size" bytes (default 1048576), written as
     * dest/0, dest/1 and so on. It then replies with a JSON object holding the piece count and the
     * total length.
     */
    public void split(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File target = new File(pathname);
                                if (!target.exists()) {
                                    response.onError("file not found");
                                    return;
                                }
                                String outDir = request.getString("dest", "");
                                // An empty dest is refused here, before any directory is made.
                                if (outDir.isEmpty()) {
                                    response.onError("dest not set");
                                    return;
                                }
                                File outDirFile = new File(outDir);
                                // Missing destination folders are created; the result of mkdirs is
                                // not checked.
                                if (!outDirFile.exists()) {
                                    outDirFile.mkdirs();
                                }
                                // size feeds both the piece count and the per-piece buffer, so it
                                // must be positive and fit in an int.
                                long size = request.getLong("size", 1048576L);
                                long total = target.length();
                                // Example: a total of 2621440 bytes with size 1048576 gives 2.5,
                                // rounded up to 3 pieces, the last holding 524288 bytes. An empty
                                // file gives count 0 and writes nothing.
                                int count = (int) Math.ceil((double) total / size);
                                try (FileInputStream fis = new FileInputStream(target)) {
                                    for (int i = 0; i < count; ++i) {
                                        // A fresh buffer of size bytes is allocated for every
                                        // piece, and only the bytes actually read are written.
                                        byte[] buf = new byte[(int) size];
                                        int read = fis.read(buf);
                                        // A piece file is made only when read returned data, so no
                                        // empty piece appears.
                                        if (read > 0) {
                                            // Pieces are named by their zero-based index under
                                            // dest, joined with a literal slash. createFile
                                            // accepts an existing file and the stream then
                                            // truncates it, so old pieces are overwritten.
                                            File out = new File(outDir + "/" + i);
                                            createFile(out);
                                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                                fos.write(buf, 0, read);
                                            }
                                        }
                                    }
                                }
                                // count is the computed ceiling rather than a tally of files
                                // written, and length is the source size in bytes.
                                response.onSuccess(getJSONObject(
                                        new String[]{"count", "length"},
                                        new Object[]{count, total})
                                );
                            }
                        }, response);
                    }
                });
    }

    /**
     * Reads the whole file at "path" into memory in 8192-byte steps and replies with it as a
     * String.
     */
    public void read(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File file = new File(pathname);
                                if (file.exists()) {
                                    byte[] buf = new byte[8192];
                                    int len;
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    try (FileInputStream fis = new FileInputStream(file)) {
                                        // The loop ends when read returns -1 at end of file.
                                        while ((len = fis.read(buf)) > 0) {
                                            bytes.write(buf, 0, len);
                                        }
                                    }
                                    // ByteArrayOutputStream.toString decodes the bytes with the
                                    // platform default charset; base64Encode returns file content
                                    // without that decoding.
                                    response.onSuccess(bytes.toString());
                                } else {
                                    response.onError("file not found");
                                }
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replaces the content of "path" with the "data" string. Missing parent directories and the
     * file itself are created first, and the reply is true once the bytes are written.
     */
    public void write(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                String data = request.getString("data", "");
                                File file = new File(pathname);
                                File parent = file.getParentFile();
                                // getParentFile is null for a bare file name, which is why parent
                                // creation is guarded.
                                if (parent != null && !parent.exists()) {
                                    parent.mkdirs();
                                }
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                // The stream opens without append, so existing content is
                                // truncated rather than extended.
                                FileOutputStream fos = new FileOutputStream(file);
                                // String.getBytes encodes with the platform default charset, the
                                // same charset read uses to decode.
                                fos.write(data.getBytes());
                                fos.close();
                                response.onSuccess(true);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replies with the whole file content as one Base64 string without line breaks.
     */
    public void base64Encode(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File file = new File(pathname);
                                if (!file.exists()) {
                                    response.onError("file not found");
                                    return;
                                }
                                FileInputStream fis = new FileInputStream(file);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int len;
                                // The buffer is as large as the file, so the content normally
                                // arrives in a single read. For an empty file, the zero-length
                                // buffer makes read return 0 and the result is an empty string.
                                byte[] buf = new byte[(int) file.length()];
                                while ((len = fis.read(buf)) > 0) {
                                    baos.write(buf, 0, len);
                                }
                                fis.close();
                                // NO_WRAP leaves line terminators out of the output, the same flag
                                // base64Decode passes when decoding.
                                String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                baos.close();
                                response.onSuccess(base64);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Decodes the "base64" string and replies with the raw byte array. No permission is requested,
     * and malformed input makes Base64.decode throw out of run().
     */
    public void base64Decode(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String base64 = request.getString("base64", "");
                byte[] decode = Base64.decode(base64, Base64.NO_WRAP);
                response.onSuccess(decode);
            }
        }, response);
    }

    /**
     * Compresses the file or directory at "from" into a new zip archive at "to". The archive
     * comment comes from "comment" and the deflate level from "level" (default 9).
     */
    public void zip(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            // Recursive writer: a file becomes one entry named by path. A
                            // directory adds no entry of its own and recurses into each child with
                            // the child's name appended, so empty directories leave nothing in the
                            // archive.
                            private void zipFile(File src, String path, ZipOutputStream out) throws IOException {
                                if (!src.isDirectory()) {
                                    byte[] buf = new byte[8192];
                                    int len;
                                    try (FileInputStream in = new FileInputStream(src)) {
                                        // The entry is opened only after the input file has
                                        // opened, so an unreadable file fails before a
                                        // half-written entry is started.
                                        out.putNextEntry(new ZipEntry(path));
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                    }
                                    out.flush();
                                    out.closeEntry();
                                } else {
                                    for (File sub : src.listFiles()) {
                                        // Entry names are joined with File.separator, which is "/"
                                        // on Android. The names are rooted at the input's name:
                                        // from /sdcard/docs holding a/b.txt gives the entry
                                        // docs/a/b.txt.
                                        zipFile(sub, path + File.separator + sub.getName(), out);
                                    }
                                }
                            }

                            @Override
                            public void run() {
                                boolean ok = false;
                                try {
                                    String outputPath = request.getString("to", "");
                                    String inputPath = request.getString("from", "");
                                    File inputFile = new File(inputPath);
                                    if (inputFile.exists()) {
                                        String comment = request.getString("comment", "");
                                        int level = request.getInt("level", 9);
                                        // Out-of-range levels are clamped: 12 becomes 9 and -3
                                        // becomes 0.
                                        if (level < 0) {
                                            level = 0;
                                        } else if (level > 9) {
                                            level = 9;
                                        }
                                        // Both streams close before ok is set, so the zip's
                                        // central directory has been written by the time success
                                        // is reported.
                                        try (FileOutputStream outStream = new FileOutputStream(outputPath);
                                             ZipOutputStream out = new ZipOutputStream(outStream)) {
                                            out.setMethod(ZipOutputStream.DEFLATED);
                                            out.setLevel(level);
                                            out.setComment(comment);
                                            // The root entry takes the input's own name, so
                                            // zipping a directory keeps that directory as the top
                                            // folder of the archive.
                                            zipFile(inputFile, inputFile.getName(), out);
                                        }
                                        ok = true;
                                    } else {
                                        response.onError("file not found");
                                        return;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    response.onError(e.getMessage());
                                    return;
                                }
                                response.onSuccess(ok);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Extracts every entry of the archive at "from" into the directory "to", creating that
     * directory if needed. Replies true once all entries are written.
     */
    public void unZip(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                boolean ok = false;
                                String inputPath = request.getString("from", "");
                                String outputPath = request.getString("to", "");
                                File inputFile = new File(inputPath);
                                if (inputFile.exists()) {
                                    File outputFile = new File(outputPath);
                                    if (!outputFile.exists()) {
                                        outputFile.mkdirs();
                                    }
                                    // The base is made canonical once so each entry's resolved
                                    // path can be compared with it. The trailing separator is
                                    // added so a base of /out does not also match /outside.
                                    String basePath = outputPath + File.separator;
                                    String canonicalBase = new File(basePath).getCanonicalPath();
                                    String basePrefix = canonicalBase.endsWith(File.separator)
                                            ? canonicalBase
                                            : canonicalBase + File.separator;
                                    ZipFile zipFile = new ZipFile(inputFile);
                                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                                    while (entries.hasMoreElements()) {
                                        ZipEntry entry = entries.nextElement();
                                        // The entry stream is opened before the path check, which
                                        // is why it is closed explicitly on rejection and in the
                                        // directory branch.
                                        InputStream in = zipFile.getInputStream(entry);
                                        String path = outputPath + File.separator + entry.getName();
                                        File temp = new File(path);
                                        String canonicalTemp = temp.getCanonicalPath();
                                        // Entries whose canonical path leaves the base are
                                        // refused. With to=/out, an entry named ../x resolves to
                                        // /x, fails both tests and stops the whole extraction with
                                        // an IOException; entries already written stay on disk.
                                        if (!canonicalTemp.equals(canonicalBase)
                                                && !canonicalTemp.startsWith(basePrefix)) {
                                            in.close();
                                            zipFile.close();
                                            throw new IOException("zip entry is outside of the target directory: " + entry.getName());
                                        }
                                        // Directory entries, and names that already exist as
                                        // directories, are only created, never written to.
                                        if (entry.isDirectory() || temp.isDirectory()) {
                                            temp.mkdirs();
                                            in.close();
                                            continue;
                                        }
                                        // createFile makes parent folders for entries listed
                                        // before their directory entry. An existing file is then
                                        // overwritten by the truncating stream.
                                        createFile(temp);
                                        FileOutputStream out = new FileOutputStream(temp);
                                        byte[] buf = new byte[8192];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                        out.close();
                                        in.close();
                                    }
                                    zipFile.close();
                                    ok = true;
                                } else {
                                    response.onError("file not found");
                                    return;
                                }
                                response.onSuccess(ok);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Creates every missing ancestor of temp; only createFile calls it.
     */
    private void mkParentFile(File temp) {
        File parent = temp.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Moves by copying "from" to "to" and then recursively deleting the source. The delete's
     * result is not checked, so the reply is true once the copy finishes.
     */
    public void move(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                boolean ok = false;
                                String inputPath = request.getString("from", "");
                                String outputPath = request.getString("to", "");
                                File inputFile = new File(inputPath);
                                if (inputFile.exists()) {
                                    File outputFile = new File(outputPath);
                                    // If "to" ends in "/" or the source is a directory, the
                                    // destination is made as a directory. Otherwise an empty
                                    // destination file is made first for copy to overwrite.
                                    if (outputPath.endsWith("/") || inputFile.isDirectory()) {
                                        outputFile.mkdirs();
                                    } else {
                                        createFile(outputFile);
                                    }
                                    copy(inputFile, outputFile);
                                    ok = true;
                                    delete(inputFile);
                                } else {
                                    response.onError("file not found");
                                    return;
                                }
                                response.onSuccess(ok);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Uses the same destination rules as move but leaves the source in place. For example, from
     * /a/b.txt to /c/ yields /c/b.txt, while from /a/dir to /c copies the children of dir directly
     * into /c.
     */
    public void copy(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                boolean ok = false;
                                String inputPath = request.getString("from", "");
                                String outputPath = request.getString("to", "");
                                File inputFile = new File(inputPath);
                                if (inputFile.exists()) {
                                    File outputFile = new File(outputPath);
                                    if (outputPath.endsWith("/") || inputFile.isDirectory()) {
                                        outputFile.mkdirs();
                                    } else {
                                        createFile(outputFile);
                                    }
                                    copy(inputFile, outputFile);
                                    ok = true;
                                } else {
                                    response.onError("file not found");
                                    return;
                                }
                                response.onSuccess(ok);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Lists the direct children of the directory at "path" as a JSON array of path strings. A path
     * that is missing or is not a directory answers "file not found".
     */
    public void list(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File file = new File(pathname);
                                if (!file.exists() || !file.isDirectory()) {
                                    response.onError("file not found");
                                    return;
                                }
                                JSONArray list = new JSONArray();
                                File[] files = file.listFiles();
                                for (File p : files) {
                                    // Directories get a trailing separator so callers can tell
                                    // them apart from files by the string alone.
                                    list.put(p.isDirectory()
                                            ? p.toString() + File.separator
                                            : p.toString());
                                }
                                response.onSuccess(list);
                            }
                        }, response);
                    }
                });
    }

    /**
     * Replies with a JSON object of name, absolute path, length, directory and file flags, and the
     * last-modified time as given by File.lastModified. For a directory, length is the recursive
     * total of the files inside it.
     */
    public void info(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17,
                new Permission.PermissionReceiver() {
                    @Override
                    public void onRequestPermissionsResult(boolean ok) {
                        if (!ok) {
                            FmLog.e("permission denied");
                            response.onError("permission denied");
                            return;
                        }
                        async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                String pathname = request.getString("path", "");
                                File file = new File(pathname);
                                if (!file.exists()) {
                                    response.onError("file not found");
                                    return;
                                }
                                response.onSuccess(getJSONObject(
                                        new String[]{
                                                "name",
                                                "path",
                                                "length",
                                                "isDirectory",
                                                "isFile",
                                                "lastModified"
                                        },
                                        new Object[]{
                                                file.getName(),
                                                file.getAbsolutePath(),
                                                file.isFile() ? file.length() : length(file),
                                                file.isDirectory(),
                                                file.isFile(),
                                                file.lastModified()
                                        }
                                ));
                            }
                        }, response);
                    }
                });
    }

    /**
     * Sums file sizes below file recursively. A path that does not exist counts as 0, and
     * directories add nothing beyond their contents.
     */
    private long length(File file) {
        if (!file.exists()) {
            return 0;
        }
        long length = 0;
        if (file.isDirectory()) {
            for (File item : file.listFiles()) {
                length += length(item);
            }
        } else {
            length += file.length();
        }
        return length;
    }

    /**
     * Recursive copy: a directory is recreated at dest and each child is copied to dest/childName,
     * while a file is streamed in 8192-byte blocks. A missing src returns silently.
     */
    private void copy(File src, File dest) throws IOException {
        if (!src.exists()) {
            return;
        }
        if (src.isDirectory()) {
            dest.mkdirs();
            for (File item : src.listFiles()) {
                copy(item, new File(dest, item.getName()));
            }
            return;
        }
        // When dest is an existing directory, the file lands inside it under its own name: src
        // b.txt with dest /c gives /c/b.txt.
        if (dest.isDirectory()) {
            dest = new File(dest, src.getName());
        }
        // The output stream truncates any existing dest, so repeated copies overwrite rather than
        // append.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            int len;
            byte[] buf = new byte[8192];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Depth-first removal: children go before their parent because File.delete fails on a
     * non-empty directory. The first failing child stops the walk and returns false, and anything
     * already removed stays gone.
     */
    private boolean delete(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                boolean ok = delete(child);
                if (!ok) return false;
            }
        }
        return dir.delete();
    }

    /**
     * Ensures a file exists at outputFile. Null gives false and any existing entry, even a
     * directory, gives true; otherwise parents are made and the result of createNewFile is
     * returned. Callers here ignore this return value.
     */
    private boolean createFile(File outputFile) {
        if (outputFile == null) {
            return false;
        } else if (outputFile.exists()) {
            return true;
        }
        try {
            mkParentFile(outputFile);
            return outputFile.createNewFile();
        } catch (IOException ignored) {

        }
        // Reached only when createNewFile threw an IOException, which is swallowed and reported as
        // false.
        return false;
    }
}
