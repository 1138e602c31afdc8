/*
 * Callback contract for a TXCVodPlayerNetApi request, which reports either a parsed play-info
 * response or an error message with a code.
 */
package com.garvalio.fm.plugins.playapi.tx;

public interface TXCVodPlayerNetListener {

    // 完成请求
    void onNetSuccess(TXCVodPlayerNetApi req, TXPlayInfoResponse info);

    // 请求失败回调
    void onNetFailed(TXCVodPlayerNetApi req, String error, int code);
}
