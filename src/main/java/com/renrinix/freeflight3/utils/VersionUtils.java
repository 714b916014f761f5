/*
 * Reads the drone's software version from the device controller's notification dictionary. The
 * product version notification's bundle holds the version text under a software key, and
 * Version.parse reads that text. The Context overload reaches the controller through the main
 * activity and gives null for any other context.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

/**
 * Reads the software version of the connected drone.
 */
public class VersionUtils {

    private static final String PRODUCT_VERSION_NOTIFICATION = "DeviceControllerSettingsStateProductVersionChangedNotification";
    private static final String PRODUCT_VERSION_SOFTWARE_KEY = "DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey";

    /**
     * @return the version the drone reported, or null without a drone or before it reported one
     */
    @Nullable
    public static Version getCurrentDroneVersion(@Nullable DeviceController deviceController) {
        Version version = null;
        if (deviceController != null) {
            ARBundle dictionary = deviceController.getNotificationDictionary();
            // A dictionary without a bundle under this name gives null, as does a controller
            // without a dictionary.
            Bundle notification = (dictionary != null) ? dictionary.getBundle(PRODUCT_VERSION_NOTIFICATION) : null;
            if (notification != null) {
                // Text that parse cannot read also gives null, so callers see a single null for
                // every missing or unreadable case.
                version = Version.parse(notification.getString(PRODUCT_VERSION_SOFTWARE_KEY));
            }
        }
        return version;
    }

    /**
     * Same, for the drone of the given main activity; null for any other context.
     */
    @Nullable
    public static Version getCurrentDroneVersion(@Nullable Context context) {
        Version version = null;
        if (context instanceof MainARActivity) {
            version = getCurrentDroneVersion(((MainARActivity) context).getDeviceController());
        }
        return version;
    }
}
