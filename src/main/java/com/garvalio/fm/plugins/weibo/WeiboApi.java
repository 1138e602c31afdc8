/*
 * Exposes Weibo as the "fm.weibo" plugin. Login and share each launch WbEntryActivity with a
 * "type" extra, and login waits for that activity's result to answer the caller's PluginResponse.
 * Whether Weibo is installed is checked through the SDK's app manager.
 */
package com.garvalio.fm.plugins.weibo;

import android.app.Activity;
import android.content.Intent;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.WbAppInfo;

/**
 * 微博SDK封装
 */
public final class WeiboApi extends PluginBase {

    /**
     * The TYPE values go in the "type" extra that WbEntryActivity switches on; the CODE values are
     * the request codes passed to startActivityForResult.
     */
    final static int TYPE_AUTHORITY = 82;
    final static int TYPE_SHARE = 83;
    final static int SHARE_CODE = 81;
    final static int AUTHORITY_CODE = 80;

    /**
     * 插件名称
     *
     * @return 插件名字
     */
    @Override
    public String name() {
        return "fm.weibo";
    }

    private String isWeiboInstalled() {
        WbAppInfo appInfo = WeiboAppManager.getInstance(context).getWbAppInfo();
        // Answers as text, "true" only when the SDK finds a Weibo app and reports it as legal.
        return appInfo != null && appInfo.isLegal() ? "true" : "false";
    }

    /**
     * 微博登录
     *
     */
    private void login(final PluginResponse response) {
        Intent intent = new Intent(context, WbEntryActivity.class);
        intent.putExtra("type", TYPE_AUTHORITY);
        // The receiver is tied to AUTHORITY_CODE, and WbEntryActivity puts the profile JSON in
        // "args".
        startActivityForResult(new ActivityEvent.ActivityReceiver(intent, AUTHORITY_CODE) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode,
                                            Intent data) {
                // The response answers the profile for RESULT_OK with data. Any other result, a
                // cancelled or failed login, answers an error.
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == AUTHORITY_CODE && data != null) {
                        response.onSuccess(data.getStringExtra("args"));
                    }
                } else {
                    response.onError("login failed");
                }
            }
        });
    }


    /**
     * 分享到微博
     *
     * @param request 分享参数:
     *                <pre>
     *                示例:
     *                {
     *                    "text":"我是一只菜鸟",
     *                    "webPage":"https://www.baidu.com",
     *                    "image":"D:/abc.jpg",
     *                    "title":"分享到微博的标题"
     *                    "description":"分享微博的描述",
     *                    "imagePath":"thumbnail的地址"
     *                }
     *                </pre>
     */
    private void sendMessage(PluginRequest request) {
        Intent intent = new Intent(context, WbEntryActivity.class);
        intent.putExtra("type",TYPE_SHARE);
        // request.toString() has to be JSON text, because WbEntryActivity parses "args" with new
        // JSONObject.
        intent.putExtra("args",request.toString());
        startActivityForResult(intent, SHARE_CODE);
    }
}
