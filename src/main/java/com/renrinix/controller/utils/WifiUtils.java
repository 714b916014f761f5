/*
 * Wraps the Android WifiManager to read the current network's SSID and signal strength and to
 * switch to a network that is already saved on the device. The manager is looked up once in the
 * constructor. The getters return null or -1 when the manager or the connection info is missing.
 * connectToSSIDIfAvailable compares the requested SSID with the current one before searching the
 * saved networks.
 */
package com.renrinix.controller.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiUtils {

    private static final String TAG = "WifiUtils";

    private final WifiManager wifiManager;

    public WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // A null manager is only logged and kept, so the getters then return their default values.
        if (wifiManager == null) {
            Log.e(TAG, "Unable to get wifiManager");
        }
    }

    /**
     * Returns true if already connected to ssid or if enabling the matching saved network
     * succeeds. It returns false for a null ssid, when no saved network matches, or when enabling
     * fails.
     */
    public boolean connectToSSIDIfAvailable(String ssid) {
        boolean result = false;

        if (ssid == null) {
            Log.e(TAG, "Trying to connect to a null ssid !");
        } else if (ssid.equals(getCurrentWifiSSID())) {
            Log.d(TAG, "Already on requested SSID (" + ssid + ")");
            result = true;
        } else {
            List<WifiConfiguration> wifis = wifiManager.getConfiguredNetworks();
            boolean foundWifi = false;

            if (wifis != null) {
                Log.d(TAG, "Searching " + ssid + " in list of known wifis");
                for (WifiConfiguration res : wifis) {
                    Log.d(TAG, "Comparing to " + res.SSID);
                    if (ssid.equals(res.SSID)) {
                        Log.d(TAG, "Match !");
                        foundWifi = true;
                        // Only the first match is used. Passing true asks the system to disable
                        // the other saved networks, so the device moves to this one.
                        result = wifiManager.enableNetwork(res.networkId, true);
                        if (!result) {
                            Log.e(TAG, "Unable to enable wifi network");
                        }
                        break;
                    }
                }
            }

            if (!foundWifi) {
                Log.e(TAG, "Unable to find " + ssid + " in the list of known wifis");
            }
        }

        return result;
    }

    public String getCurrentWifiSSID() {
        String currentSSID = null;
        if (wifiManager == null) {
            Log.e(TAG, "getCurrentWifiSSID: WifiManager is null");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Log.e(TAG, "getCurrentWifiSSID: WifiInfo is null");
            } else {
                currentSSID = wifiInfo.getSSID();
            }
        }
        return currentSSID;
    }

    public int getWifiRssi() {
        // -1 is the result when no manager or connection info is available; otherwise the value
        // comes straight from WifiInfo.getRssi().
        int rssi = -1;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                rssi = wifiInfo.getRssi();
            }
        }
        return rssi;
    }
}
