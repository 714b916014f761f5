/*
 * Holds one listed network's identity and signal data, fixed at construction. It also has two
 * flags the list can change later: whether the network is saved, and whether a connection to it is
 * under way.
 */
package com.renrinix.freeflight3.utils;

/**
 * A Wi-Fi network in the SkyController's network list, with what the list shows about it.
 */
public class ARWifiInfo {

    private final String bssid;
    private final String ssid;
    private final boolean secured;
    private boolean saved;
    private final int rssi;
    private final int frequency;
    /**
     * The constructor does not set this flag, so every network starts as not connecting.
     */
    private boolean connecting;

    public ARWifiInfo(String bssid, String ssid, boolean secured, boolean saved, int rssi, int frequency) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.secured = secured;
        this.saved = saved;
        this.rssi = rssi;
        this.frequency = frequency;
    }

    /**
     * A network can be listed only with a name and an access point address.
     */
    public boolean isValid() {
        // An empty name fails this check, but an empty BSSID string passes; only a null BSSID is
        // refused.
        return (ssid != null) && !ssid.isEmpty() && (bssid != null);
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSecured() {
        return secured;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }
}
