/*
 * Callback contract for plf uploads: progress, readiness with the product and the server and user
 * versions, the completion status, and the start and end of Bluetooth pairing.
 */
package com.renrinix.freeflight3.ARUpdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;

public interface ARUpdaterUploadingListener {

    public void onPlfUploadingProgress (float percent);

    public void onPlfUploadingReady (ARDISCOVERY_PRODUCT_ENUM product, String serverPlfVersion, String userPlfVersion);

    public void onPlfUploadingComplete (ARUPDATER_ERROR_ENUM error);

    public void onPlfUpdatingBluetoothPairing ();

    public void onPlfUpdatingBluetoothPaired ();

}
