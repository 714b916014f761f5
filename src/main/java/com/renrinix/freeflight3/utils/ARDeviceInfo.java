/*
 * Holds one listed device's name and the signal strength reading it was listed with; both are
 * fixed at construction.
 */
package com.renrinix.freeflight3.utils;

/**
 * A device in the SkyController's device list, with the signal strength it was listed with.
 */
public class ARDeviceInfo {

    private final String name;
    private final int rssi;

    public ARDeviceInfo(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }
}
