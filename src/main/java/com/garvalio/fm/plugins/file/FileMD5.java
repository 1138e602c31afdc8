/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, then formats the 16-byte digest as 32
 * lower-case hex digits.
 */
package com.garvalio.fm.plugins.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The MD5 of a file's bytes, as lower-case hex. */
public class FileMD5 {
    public String getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[8192];
        int len;
        // read returns -1 at end of file, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            digest.update(buf, 0, len);
        }
        in.close();
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 prints as ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
