/*
 * Stand-in for the SDK's device discovery library (ardiscovery): receives the local broadcast
 * ARDiscoveryService.kARDiscoveryServiceNotificationServicesDevicesListUpdated (register it for
 * that action) and tells its delegate.
 */
package com.renrinix.arsdk.ardiscovery.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ARDiscoveryServicesDevicesListUpdatedReceiver extends BroadcastReceiver
{
    private final ARDiscoveryServicesDevicesListUpdatedReceiverDelegate delegate;

    public ARDiscoveryServicesDevicesListUpdatedReceiver(ARDiscoveryServicesDevicesListUpdatedReceiverDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (delegate != null)
        {
            delegate.onServicesDevicesListUpdated();
        }
    }
}
