/*
 * Stand-in for Tencent's video SDK class (the SDK is not served here). It only holds the app id
 * and file id that name a video in Tencent's cloud; nothing here can resolve them.
 */
package com.tencent.rtmp;

public class TXPlayerAuthBuilder {
    private int appId;
    private String fileId;

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
