/*
 * Static helpers that answer questions about the host device and a connected product. They read
 * the screen size class and orientation from the application configuration, detect a SkyController
 * host by model name, and check for an HDMI screen through ARSkyControllerConfig. They also build
 * a product serial from a device controller's notification dictionary and report the display size
 * and a fixed maximum density.
 */
package com.renrinix.freeflight3.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();
    private static final String skycontrollerModelName = "SkyController";
    /**
     * Equals the platform's xxxhdpi value of 640 dpi.
     */
    private static final int DENSITY_XXXHIGH = 640;

    /**
     * Masks screenLayout down to its size bits; only the large and xlarge classes count as a large
     * screen.
     */
    public static boolean isLargeScreen() {
        Configuration configuration = ARApplication.getAppContext().getResources().getConfiguration();
        int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape() {
        return ARApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Exact, case-sensitive comparison of Build.MODEL with "SkyController". DataCollectionUtils
     * uses this result to skip serial collection.
     */
    public static boolean isSkycontroller() {
        return Build.MODEL.equals(skycontrollerModelName);
    }

    public static boolean isHDMIPlugged() {
        return ARSkyControllerConfig.hasScreen();
    }

    /**
     * A SkyController controller stores its serial as a single string in one notification bundle.
     * Other controllers split it into high and low parts, which are joined high first, so high
     * "AB" and low "12" give "AB12". The product version bundle must also be present, though its
     * contents are not read. The result is null when the controller, the dictionary or any needed
     * part is missing.
     */
    public static String getDeviceSerial(DeviceController deviceController) {
        String serial = null;
        ARBundle notificationDict = null;
        if (deviceController != null) {
            notificationDict = deviceController.getNotificationDictionary();
        }
        if (notificationDict != null) {
            if (deviceController instanceof SkyControllerDeviceController) {
                Bundle skycontrollerSerialNumber = notificationDict.getBundle(
                        "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification");
                if (skycontrollerSerialNumber != null) {
                    serial = skycontrollerSerialNumber.getString(
                            "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey");
                }
            } else {
                Bundle deviceControllerProductVersion = notificationDict.
                        getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                Bundle deviceControllerSerialNumberLow = notificationDict.
                        getBundle("DeviceControllerSettingsStateProductSerialLowChangedNotification");
                Bundle deviceControllerSerialNumberHigh = notificationDict.
                        getBundle("DeviceControllerSettingsStateProductSerialHighChangedNotification");
                if (deviceControllerProductVersion != null && deviceControllerSerialNumberLow != null && deviceControllerSerialNumberHigh != null) {
                    String serialNumberLow = deviceControllerSerialNumberLow.getString(
                            "DeviceControllerSettingsStateProductSerialLowChangedNotificationLowKey");
                    String serialNumberHigh = deviceControllerSerialNumberHigh.getString(
                            "DeviceControllerSettingsStateProductSerialHighChangedNotificationHighKey");
                    if (serialNumberLow != null && serialNumberHigh != null) {
                        serial = serialNumberHigh + serialNumberLow;
                    }
                }
            }
        }
        Log.d(TAG, "device serial = [" + serial + "]");
        return serial;
    }

    /**
     * Fills a new Point with the default display's size via Display.getSize and returns it.
     */
    public static Point getDisplaySize(@NonNull Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point sc = new Point();
        display.getSize(sc);
        return sc;
    }
    
    /**
     * The version check has no effect on the result; the method returns DENSITY_XXXHIGH, 640, on
     * every SDK level.
     */
    public static int getMaxScreenDensity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        }
        return DENSITY_XXXHIGH;
    }
}
