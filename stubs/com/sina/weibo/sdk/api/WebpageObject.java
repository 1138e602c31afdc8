/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
    public String actionUrl;
    public String title;
    public String description;
    public String identify;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
