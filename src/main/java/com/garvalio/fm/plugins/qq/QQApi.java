/*
 * Plugin registered as "fm.qq" that bridges QQ login and sharing through the Tencent SDK. A single
 * static Tencent instance is created from the app's QQAppId meta-data when the activity's onCreate
 * callback fires, and every other method dereferences it, so they need that initialization to have
 * succeeded first. Login and both share paths launch QQEntryActivity with a Bundle under the
 * "args" extra whose "shareType" selects the action. Login waits for the activity result and then
 * fetches user info on a background thread. The two share methods map request fields into bundle
 * keys differently for the zone and chat targets.
 */
package com.garvalio.fm.plugins.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QQApi extends PluginBase {

    /**
     * Request codes passed to startActivityForResult, distinguishing a login result from a share
     * result.
     */
    private static final int LOGIN_REQUEST_CODE = 52;
    private static final int SHARE_REQUEST_CODE = 51;

    /**
     * Values stored under "shareType" so QQEntryActivity can tell which action to run;
     * package-private, so they are readable from the same package.
     */
    static final int TYPE_SHARE_TO_ZONE = 48;
    static final int TYPE_SHARE_TO_QQ = 49;
    static final int TYPE_LOGIN = 50;

    /**
     * Static, so it is shared by all QQApi instances; it stays null until initSDK succeeds and
     * remains null if initSDK fails.
     */
    static Tencent tencent;

    public QQApi() {
        // Initialization is deferred to this ActivityEvent's onCreate callback instead of running
        // directly in the constructor.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                initSDK();
            }
        };
    }

    @Override
    public String name() {
        return "fm.qq";
    }

    private void initSDK() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The metaData lookup returns an Object, so String.valueOf turns an integer entry such
            // as 1234 into "1234" and a missing entry into "null"; a null metaData bundle throws
            // and is caught below.
            String appId = String.valueOf(info.metaData.get("QQAppId"));
            tencent = Tencent.createInstance(appId, context.getApplicationContext());
        } catch (Throwable e) {
            // Any failure is printed and swallowed, which leaves tencent null.
            e.printStackTrace();
        }
    }

    private String isQQInstalled() {
        // Answers the text "true" or "false" rather than a boolean.
        return Boolean.toString(tencent.isQQInstalled(context));
    }

    private void logout() {
        tencent.logout(context);
    }

    private void login(final PluginResponse response) {
        Intent intent = new Intent(context, QQEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shareType", TYPE_LOGIN);
        intent.putExtra("args", bundle);
        startActivityForResult(new ActivityEvent.ActivityReceiver(intent, LOGIN_REQUEST_CODE) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, final Intent data) {
                // A cancelled or failed login answers an error.
                if (resultCode == Activity.RESULT_OK) {
                    // tencent.request returns its result synchronously, so it runs on a new
                    // thread, and response is then answered from that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // args must be JSON with openid, access_token and an integer
                                // expires_in. Any failure is logged and answered as an error.
                                String responseStr = data.getStringExtra("args");

                                JSONObject responseJSON = new JSONObject(responseStr);
                                tencent.setOpenId(responseJSON.getString("openid"));
                                // expires_in must be an integer in the JSON; it is converted back
                                // to text because setAccessToken takes it as a String, e.g.
                                // 7776000 becomes "7776000".
                                tencent.setAccessToken(responseJSON.getString("access_token"), String.valueOf(responseJSON.getInt("expires_in")));

                                Bundle extras = new Bundle();
                                extras.putString("oauth_consumer_key", tencent.getAppId());
                                extras.putString("openid", tencent.getOpenId());
                                extras.putString("access_token", tencent.getAccessToken());

                                JSONObject userInfoResponse = tencent.request("user/get_user_info", extras, "GET");
                                // The caller receives the user-info object with the raw login JSON
                                // nested under its "token" key.
                                userInfoResponse.put("token", responseJSON);

                                response.onSuccess(userInfoResponse);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                response.onError(e.getMessage());
                            }
                        }
                    }).start();
                } else {
                    response.onError("login failed");
                }
            }
        });
    }

    /**
     * Every type uses req_type 0; an unrecognized type still launches a share carrying only
     * req_type and shareType. Any exception, including one thrown while launching, is silently
     * dropped.
     */
    private void sendToZone(PluginRequest request) {
        try {
            String type = request.getString("type", "");

            Bundle bundle = new Bundle();

            String title = request.getString("title", "");
            String description = request.getString("description", "");
            String preview = request.getString("preview", "");
            bundle.putInt("req_type", 0);

            if ("text".equals(type)) {
                String url = request.getString("url", "");

                bundle.putString("summary", description);
                bundle.putString("title", title);
                bundle.putString("targetUrl", url);

                ArrayList<String> images = new ArrayList<String>();

                // An empty preview yields an empty imageUrl list rather than a list holding "".
                if (preview.length() > 0) {
                    images.add(preview);
                }
                bundle.putStringArrayList("imageUrl", images);
            } else if ("image".equals(type)) {
                JSONArray images = request.getJSONArray("images", new JSONArray());
                ArrayList<String> image = new ArrayList<>();
                for (int i = 0; i < images.length(); i++) {
                    // Inserting at index i on a list that already has i entries appends, so the
                    // original order is kept.
                    image.add(i, images.getString(i));
                }
                if (images.getString(0).contains("://")) {
                    bundle.putStringArrayList("imageUrl", image);
                } else {
                    bundle.putString("imageLocalUrl", images.getString(0));
                }
                bundle.putString("title", title);
                bundle.putString("summary", description);
                String url = request.getString("url", "");
                bundle.putString("targetUrl", url);
            } else if ("music".equals(type)) {
                String musicUrl = request.getString("musicUrl", "");
                // The music URL fills both targetUrl and audio_url; the video branch below does
                // the same with videoUrl.
                bundle.putString("targetUrl", musicUrl);
                bundle.putString("audio_url", musicUrl);
                bundle.putString("title", title);
                bundle.putString("summary", description);

                ArrayList<String> images = new ArrayList<String>();
                if (preview.length() > 0) {
                    images.add(preview);
                }
                bundle.putStringArrayList("imageUrl", images);
            } else if ("video".equals(type)) {
                String videoUrl = request.getString("videoUrl", "");
                bundle.putString("targetUrl", videoUrl);
                bundle.putString("audio_url", videoUrl);
                bundle.putString("title", title);
                bundle.putString("summary", description);

                ArrayList<String> images = new ArrayList<String>();
                if (preview.length() > 0) {
                    images.add(preview);
                }
                bundle.putStringArrayList("imageUrl", images);
            }

            bundle.putInt("shareType", TYPE_SHARE_TO_ZONE);

            Intent intent = new Intent(context, QQEntryActivity.class);
            intent.putExtra("args", bundle);
            startActivityForResult(intent, SHARE_REQUEST_CODE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * req_type is 1 for text, 5 for image and 2 for both music and video; any other type leaves
     * req_type unset. Only JSONException is caught, so other runtime errors reach the caller.
     */
    private void sendToQQ(PluginRequest request) {
        try {
            String type = request.getString("type", "");

            Bundle bundle = new Bundle();

            String title = request.getString("title", "");
            String description = request.getString("description", "");
            String preview = request.getString("preview", "");
            if ("text".equals(type)) {
                String url = request.getString("url", "");
                bundle.putInt("req_type", 1);
                bundle.putString("summary", description);
                bundle.putString("title", title);
                bundle.putString("targetUrl", url);
                // Unlike the zone share, preview goes in as a single string, so an empty preview
                // is sent as "".
                bundle.putString("imageUrl", preview);
            } else if ("image".equals(type)) {
                bundle.putInt("req_type", 5);
                JSONArray images = request.getJSONArray("images", new JSONArray());
                // Only the first image is ever shared here; an empty array throws JSONException,
                // and nothing is launched.
                if (images.getString(0).contains("://")) {
                    bundle.putString("imageUrl", images.getString(0));
                } else {
                    bundle.putString("imageLocalUrl", images.getString(0));
                }
                bundle.putString("title", title);
                bundle.putString("summary", description);
                String url = request.getString("url", "");
                bundle.putString("targetUrl", url);
            } else if ("music".equals(type)) {
                String musicUrl = request.getString("musicUrl", "");
                bundle.putInt("req_type", 2);
                bundle.putString("targetUrl", musicUrl);
                bundle.putString("audio_url", musicUrl);
                bundle.putString("title", title);
                bundle.putString("summary", description);
                bundle.putString("imageUrl", preview);
            } else if ("video".equals(type)) {
                String videoUrl = request.getString("videoUrl", "");
                bundle.putInt("req_type", 2);
                bundle.putString("targetUrl", videoUrl);
                bundle.putString("audio_url", videoUrl);
                bundle.putString("title", title);
                bundle.putString("summary", description);
                bundle.putString("imageUrl", preview);
            }

            if (request.has("isToZone")) {
                // cflag is written only when the key is present: true gives 1 and false gives 2,
                // while an absent key leaves cflag out entirely.
                bundle.putInt("cflag", request.getBoolean("isToZone", false) ? 1 : 2);
            }
            if (request.has("name")) {
                bundle.putString("appName", request.getString("name", ""));
            }

            bundle.putInt("shareType", TYPE_SHARE_TO_QQ);

            Intent intent = new Intent(context, QQEntryActivity.class);
            intent.putExtra("args", bundle);
            startActivityForResult(intent, SHARE_REQUEST_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
