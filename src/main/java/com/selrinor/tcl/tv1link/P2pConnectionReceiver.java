/*
 * Tracks whether a Wi-Fi P2p connection is up by caching the connected state from each
 * connection-change broadcast in a flag that isConnected() reads.
 */
package com.selrinor.tcl.tv1link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class P2pConnectionReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "WifiDirectReceiver";
    /**
     * Starts false, so isConnected() reports no connection until the first connection-change
     * broadcast arrives.
     */
    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions leave the flag unchanged.
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo.isConnected()) {
                connected = true;
                Log.v(LOG_TAG, "P2p is connected");
            } else {
                connected = false;
                Log.v(LOG_TAG, "P2p is not connected");
            }
        }
    }
}
