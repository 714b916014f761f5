/*
 * Static helpers that describe the running device and the connected product. They check the
 * Android model name and whether a screen is present, build a serial number from a device
 * controller's notification bundles, and test a product enum value. Every method is stateless
 * apart from the log output of getDeviceSerial.
 */
package com.renrinix.controller.utils;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;

public class Device {

    private static final String TAG = Device.class.getSimpleName();

    private static final String skycontrollerModelName = "SkyController";

    public static boolean isSkycontroller() {
        // An exact, case-sensitive match against Build.MODEL.
        return android.os.Build.MODEL.equals(skycontrollerModelName);
    }

    public static boolean isHDMIPlugged() {
        // The result comes from ARSkyControllerConfig.hasScreen(), not from any check of a cable.
        return ARSkyControllerConfig.hasScreen();
    }


    /**
     * Returns null if the controller is null, has no notification dictionary, or lacks the needed
     * bundles or strings. The result is logged in every case.
     */
    public static String getDeviceSerial(DeviceController deviceController) {
        String serial = null;

        ARBundle incomingBundle = null;
        if (deviceController != null) {
            incomingBundle = deviceController.getNotificationDictionary();
        }

        if (null != incomingBundle) {
            // SkyControllerDeviceController instances carry the full serial in a single nested
            // bundle; every other controller splits it into high and low halves.
            if (deviceController instanceof SkyControllerDeviceController) {
                final String SKY_PRODUCT_SERIAL_NOTIFICATION_KEY = "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification";
                final String SKY_SERIAL_NUMBER = "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey";

                Bundle skySerialNotification = incomingBundle.getBundle(SKY_PRODUCT_SERIAL_NOTIFICATION_KEY);
                if (null != skySerialNotification) {
                    serial = skySerialNotification.getString(SKY_SERIAL_NUMBER);
                }
            } else {
                final String SERIAL_VERSION_NOTIFICATION_KEY = "DeviceControllerSettingsStateProductVersionChangedNotification";
                final String SERIAL_LOW_NOTIFICATION_KEY = "DeviceControllerSettingsStateProductSerialLowChangedNotification";
                final String SERIAL_HIGH_NOTIFICATION_KEY = "DeviceControllerSettingsStateProductSerialHighChangedNotification";
                final String SERIAL_LOW = "DeviceControllerSettingsStateProductSerialLowChangedNotificationLowKey";
                final String SERIAL_HIGH = "DeviceControllerSettingsStateProductSerialHighChangedNotificationHighKey";

                String serialLow;
                String serialHigh;

                Bundle serialVersionNotification = incomingBundle.getBundle(SERIAL_VERSION_NOTIFICATION_KEY);
                Bundle serialLowNotification = incomingBundle.getBundle(SERIAL_LOW_NOTIFICATION_KEY);
                Bundle serialHighNotification = incomingBundle.getBundle(SERIAL_HIGH_NOTIFICATION_KEY);

                // The version bundle is required to be present but none of its values is read.
                if (null != serialVersionNotification && null != serialLowNotification && null != serialHighNotification) {
                    serialLow = serialLowNotification.getString(SERIAL_LOW);
                    serialHigh = serialHighNotification.getString(SERIAL_HIGH);

                    if (null != serialLow && null != serialHigh) {
                        // High part first: a high of "AB" and a low of "12" give "AB12".
                        serial = serialHigh + serialLow;
                    }
                }
            }
        }

        Log.d(TAG, "device serial = [" + serial + "]");

        return serial;
    }

    /**
     * Use it to know if this is a JS Evo
     * @param product the {@link ARDISCOVERY_PRODUCT_ENUM} product to test if it is a jumping sumo evo or not.
     *                If null, false is always returned
     * @return true if the product is a jumping sumo evo (light or race), false otherwise
     */
    public static boolean isJSEvo(@Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        // Only the two listed enum values yield true; null and any other product yield false.
        boolean result = false;

        if (null != product) {
            switch (product) {
                case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                    result = true;
                    break;

                default:
                    result = false;
            }
        }

        return result;
    }
}
