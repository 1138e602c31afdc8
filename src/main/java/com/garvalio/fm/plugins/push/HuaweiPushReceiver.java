/*
 * Receives HMS push callbacks and forwards them into the app. A new token is stored in
 * PushApi.huaweiClientId and broadcast as "clientIdArrivied". A message payload is decoded as
 * UTF-8 JSON, shown as a notification and its text broadcast as "receiveMessage". onEvent and
 * onPushState add nothing beyond the superclass call.
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);

        switch (event) {
            default:
                break;
        }
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        // The field is set before the broadcast, so a receiver of the broadcast that reads
        // PushApi.huaweiClientId already sees this token.
        PushApi.huaweiClientId = token;
        Notification.sendBroadcast(context, "clientIdArrivied", token);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        super.onPushMsg(context, msg, token);

        try {
            String jsonStr = new String(msg, "UTF-8");
            JSONObject data = new JSONObject(jsonStr);
            // getString throws if title, description or text is missing or the payload is not
            // JSON; then neither the notification nor the broadcast happens, and the error is only
            // printed.
            Notification.notification(context,
                    data.getString("title"),
                    data.getString("description"),
                    data.getString("text"),
                    null);
            Notification.sendBroadcast(context, "receiveMessage", data.getString("text"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }
}
