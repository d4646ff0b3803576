/*
 * Collects Wi-Fi Direct peer addresses and hands them to a PeersListener. When a discovery-changed
 * broadcast arrives, onReceive asks the manager for the current peers on the given channel and
 * passes itself as the callback. The framework then calls onPeersAvailable, which copies each
 * device's address into a new list and forwards it.
 */
package com.privilia.mobile.android.zerodrive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver implements WifiP2pManager.PeerListListener {

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private PeersListener listener;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, PeersListener listener) {
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * The listener may be null from the constructor, and then results are dropped.
     */
    private void notifyPeers(ArrayList<String> peers){
        if(listener!=null){
            listener.onPeersFound(peers);
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
        // A new list is built on each callback; an empty device list still reaches the listener as
        // an empty list.
        ArrayList<String> peerList = new ArrayList<>();
        for (WifiP2pDevice device:wifiP2pDeviceList.getDeviceList()){
            peerList.add(device.deviceAddress);
        }
        notifyPeers(peerList);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {

            // Passing this makes onPeersAvailable the callback; a null manager throws here.
            manager.requestPeers(channel, this);

        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {

            }

        }
    }

    public interface PeersListener {
        void onPeersFound(ArrayList<String> peers);
    }
}
