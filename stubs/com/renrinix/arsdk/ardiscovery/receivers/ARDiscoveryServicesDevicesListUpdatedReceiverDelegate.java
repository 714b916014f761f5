/*
 * Stand-in for the SDK's device discovery library (ardiscovery): what a
 * ARDiscoveryServicesDevicesListUpdatedReceiver calls when the discovered devices change.
 */
package com.renrinix.arsdk.ardiscovery.receivers;

public interface ARDiscoveryServicesDevicesListUpdatedReceiverDelegate
{
    void onServicesDevicesListUpdated();
}
