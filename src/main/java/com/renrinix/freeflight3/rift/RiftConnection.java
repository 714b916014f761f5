/*
 * Stores a context and an optional RiftHandler. The caller sets the handler and then calls
 * connect, whose false result sends it down its no-tracker path.
 */
package com.renrinix.freeflight3.rift;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

/**
 * Link to a head tracker plugged on USB, which would send the head orientation to a
 * {@link RiftHandler}. No such tracker can be attached here: connect always fails and the handler
 * never hears anything, which is the no-tracker path of the piloting screens.
 */
public class RiftConnection {

    private static final String TAG = RiftConnection.class.getSimpleName();

    private final Context context;
    private RiftHandler handler;

    public RiftConnection(Context context) {
        this.context = context;
    }

    /**
     * @param device the tracker to open, or null to look for one
     * @return whether a tracker is connected: always false
     */
    public boolean connect(UsbDevice device) {
        Log.d(TAG, "no head tracker to connect");
        return false;
    }

    /**
     * Replaces any earlier handler; passing null clears it.
     */
    public void setRiftHandler(RiftHandler handler) {
        this.handler = handler;
    }
}
