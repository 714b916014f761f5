/*
 * Finds the id of a plugged, non-internal mass storage in the controller's stored storage-list
 * notification, with Integer.MAX_VALUE meaning none. The controller overload fetches the
 * notification bundle and delegates to the Bundle overload, which scans one nested bundle per
 * storage entry.
 */
package com.renrinix.freeflight3.utils;

import android.os.Bundle;

import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;

import java.util.Set;

public class MassStorageUtils {

    public static int getFirstMassStorageId(DeviceController deviceController)
    {
        ARBundle notificationDictionary = deviceController.getNotificationDictionary();

        // Stays Integer.MAX_VALUE when the controller holds no such notification.
        int firstMassStorageId = Integer.MAX_VALUE;
        final String notificationKey = "DeviceControllerCommonStateMassStorageInfoStateListChangedNotification";

        if (notificationDictionary.containsKey(notificationKey))
        {
            Bundle notificationBundle = notificationDictionary.getBundle(notificationKey);
            firstMassStorageId = getFirstMassStorageId(notificationBundle);
        }

        return firstMassStorageId;
    }

    public static int getFirstMassStorageId(Bundle notificationBundle)
    {
        int firstMassStorageId = Integer.MAX_VALUE;

        Set<String> keys = notificationBundle.keySet();
        // Bundle key order is not fixed, so when several storages are usable, the one returned
        // depends on iteration order.
        for (String key : keys)
        {
            Bundle massStorageInfoBundle = notificationBundle.getBundle(key);

            if (massStorageInfoBundle == null)
            {
                // Malformated bundle, skip
                continue;
            }

            // Missing keys read as 0, so an entry without the plugged flag counts as unusable.
            byte plugged = massStorageInfoBundle.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey");
            byte internal = massStorageInfoBundle.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey");
            byte massStorageId = massStorageInfoBundle.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");


            boolean massStorageUsable = plugged == 1 && internal == 0;

            if (massStorageUsable)
            {
                firstMassStorageId = massStorageId;
                break;
            }
        }

        return firstMassStorageId;
    }

}
