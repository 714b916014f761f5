package com.renrinix.freeflight3.menusmanager;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.controller.devicecontrollers.DeviceController;

/**
 * Callbacks from the main navigation menu to its host: a selected service, a device-list refresh
 * and going home, plus getters for both device controllers.
 */
public interface MainNavigationListener {
    public void onServiceDidSelect (ARDiscoveryDeviceService service);
    public DeviceController getDeviceController ();
    public DeviceController getSkyControllerDeviceController ();
    public void onRefreshDeviceList ();
    public void gotoHome ();
}
