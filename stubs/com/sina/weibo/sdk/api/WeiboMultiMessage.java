/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not served here (the served
 * 11.x has another API). It is not the SDK: Weibo is never installed, authorize signs nobody in
 * unless a test calls SsoHandler.setAccount, and a share goes out as an intent to the Weibo app.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public WebpageObject mediaObject;

    /** The parts that are set, as the extras of the share intent. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (textObject != null) {
            bundle.putString("text", textObject.text);
        }
        if (imageObject != null) {
            bundle.putString("imagePath", imageObject.imagePath);
        }
        if (mediaObject != null) {
            bundle.putString("webpage.actionUrl", mediaObject.actionUrl);
            bundle.putString("webpage.title", mediaObject.title);
            bundle.putString("webpage.description", mediaObject.description);
            bundle.putString("webpage.identify", mediaObject.identify);
            bundle.putByteArray("webpage.thumbData", mediaObject.thumbData);
        }
        return bundle;
    }
}
