/*
 * Reports connectivity changes to subclasses through onNetworkStateChanged.
 * registerNetworkReceiver creates the connectivity filter and receiver once and registers them.
 * Each broadcast then re-reads the active network from ConnectivityManager. The registered flag
 * pairs registration with unregistration, so repeated calls of either method do nothing.
 */
package com.privilia.mobile.android.util21v7.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class BaseDialogNetworkDetectActionBarActivity extends BaseDialogActionBarActivity {
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * True between registerNetworkReceiver and unregisterNetworkReceiver. It prevents a double
     * registration and an unregister of a receiver that is not registered.
     */
    private boolean registered = false;

    protected void unregisterNetworkReceiver() {
        if (registered) {
            unregisterReceiver(receiver);
            registered = false;
        }
    }

    protected abstract void onNetworkStateChanged(boolean available, boolean connected,
                                                  boolean connecting, int type, String typeName,
                                                  int subtype, String subtypeName);

    /**
     * With no active network this reports not available, not connected and not connecting, type
     * and subtype -1, and empty names. If the connectivity service is missing, no callback is
     * made.
     */
    private void checkNetworkState() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info == null) {
                onNetworkStateChanged(false, false, false, -1, "", -1, "");
            } else {
                onNetworkStateChanged(info.isAvailable(), info.isConnected(), info.isConnectedOrConnecting(),
                        info.getType(), info.getTypeName(), info.getSubtype(), info.getSubtypeName());
            }
        }
    }

    protected void registerNetworkReceiver() {
        if (!registered) {
            registered = true;
            // The filter and receiver are built lazily and reused, so a later re-registration
            // registers the same receiver object again.
            if (filter == null) {
                filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            }
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        checkNetworkState();
                    }
                };
            }
            registerReceiver(receiver, filter);
        }
    }

}
