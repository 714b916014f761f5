/*
 * Callbacks a connection manager uses to ask its host which service to select and whether to stay
 * connected, to hand over a controller, to report connect, disconnect and firmware-update state,
 * and to start or stop BLE discovery.
 */
package com.renrinix.freeflight3.menusmanager;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.controller.devicecontrollers.DeviceController;

public interface ConnectionManagerListener {
    public ARDiscoveryDeviceService autoSelectService ();
    public void updateDeviceListToReconnect ();
    public void setDeviceController (DeviceController controller , boolean isSkyController);
    public boolean shouldStayConnected ();
    public void deviceDidConnect ();
    public void deviceDidDisconnect (boolean userRequested);
    public void writeFirmwareUpdateState();
    public void startBLEDiscovery ();
    public void stopBLEDiscovery ();

}
