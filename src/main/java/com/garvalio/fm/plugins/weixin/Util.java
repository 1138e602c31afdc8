package com.garvalio.fm.plugins.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

final class Util {
    /** WeChat takes a thumbnail only under 32 KB. */
    private static final int THUMB_LIMIT = 32 * 1024;

    private Util() {
    }

    /** The bitmap as JPEG, its quality lowered until the bytes fit under 32 KB. */
    static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() >= THUMB_LIMIT && quality > 0);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
