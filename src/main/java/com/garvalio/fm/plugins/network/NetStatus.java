/*
 * Reports network state to a listener. While the receiver is registered, each connectivity
 * broadcast triggers a check; getNetStatusResult can also be called directly for a one-off report.
 * Each check reads the active network and maps it to one of four codes.
 */
package com.garvalio.fm.plugins.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity while registered and reports the current network as an int:
 * {@link #NONE} (-1) no connection, {@link #MOBILE} (0), {@link #WIFI} (1), {@link #OTHER} (2)
 * for any other connected network such as ethernet.
 */
public class NetStatus {
    public static final int NONE = -1;
    public static final int MOBILE = 0;
    public static final int WIFI = 1;
    public static final int OTHER = 2;

    public interface NetStatusResult {
        void statusChanged(int status);
    }

    /**
     * Null until set; checks made before then report nothing.
     */
    private NetStatusResult netStatusResult;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored and the active network is read again, so each
            // broadcast yields the current status.
            getNetStatusResult(context);
        }
    };

    public void setNetStatusResult(NetStatusResult netStatusResult) {
        this.netStatusResult = netStatusResult;
    }

    @SuppressWarnings("deprecation")
    public void registerReceiver(Context context) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegisterReceiver(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call must follow registerReceiver.
        context.unregisterReceiver(receiver);
    }

    /** Reports the current network to the result at once. */
    @SuppressWarnings("deprecation")
    public void getNetStatusResult(Context context) {
        if (netStatusResult == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The default kept for a connected network that matches neither check below.
        int status = OTHER;
        // No active network, or one that is not yet connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            status = NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            status = WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            status = MOBILE;
        }
        netStatusResult.statusChanged(status);
    }
}
