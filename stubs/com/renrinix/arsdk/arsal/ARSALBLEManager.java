/*
 * Stand-in for the SDK's system-abstraction layer (arsal): the Bluetooth LE link manager, one per
 * application. This machine has no Bluetooth radio and the stand-in devices are reached over the
 * loopback network, so no GATT connection is ever open: getGatt() answers null.
 */
package com.renrinix.arsdk.arsal;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class ARSALBLEManager
{
    private static ARSALBLEManager instance;

    private ARSALBLEManager()
    {
    }

    public static synchronized ARSALBLEManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ARSALBLEManager();
        }
        return instance;
    }

    /** The GATT of the connected BLE device, null while none is connected. */
    public BluetoothGatt getGatt()
    {
        return null;
    }
}
