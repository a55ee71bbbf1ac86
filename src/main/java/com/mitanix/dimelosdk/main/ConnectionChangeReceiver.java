package com.mitanix.dimelosdk.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled while messages wait to be sent: when the connection returns, sends them again.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive before the session exists; it is ignored then. Connectivity is
        // refreshed before pending threads are processed.
        if (!SdkSession.isInitialized()) {
            return;
        }
        SdkSession session = SdkSession.getInstance();
        session.config.apiClient.updateConnectivity();
        session.config.apiClient.setConnected(session.config.apiClient.isConnected());
        session.config.manager.processPendingThreads(session.getClientToken());
    }
}
