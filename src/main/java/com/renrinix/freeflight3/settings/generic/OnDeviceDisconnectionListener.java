/*
 * Single callback, with no arguments, for reacting when a device disconnects.
 */
package com.renrinix.freeflight3.settings.generic;

public interface OnDeviceDisconnectionListener {
    void onDeviceDisconnection();
}
