package com.garvalio.fm.plugins.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;

/** fm.push: push tokens and messages reach the page as events of the name they are sent with. */
public final class PushApi extends PluginBase {
    /** The latest Huawei push token. */
    public static String huaweiClientId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResult(intent.getStringExtra("event"), intent.getStringExtra("data"));
        }
    };

    public PushApi() {
        new ActivityEvent() {
            @Override
            public void onCreate() {
                context.registerReceiver(receiver, new IntentFilter(Notification.ACTION));
            }

            @Override
            public void onDestroy() {
                context.unregisterReceiver(receiver);
            }
        };
    }

    @Override
    public String name() {
        return "fm.push";
    }
}
