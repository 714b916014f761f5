/*
 * Plugs the buy-a-drone entry into the ARFactory scheme. It reports itself present for any device
 * and asks for its URL to be opened. When asked for a fragment, it only logs a BuyADroneClick
 * analytics event and returns null.
 */
package com.renrinix.freeflight3.ARBuyADrone;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.AppEventsLogger;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

/**
 * Buy a drone object used to open the buy a drone url.
 * 
 */
public class ARBuyADrone extends ARFactory {

    /**
     * Returns true whatever device is passed, null included, so no device check applies.
     */
    @Override
    public boolean isPresent(ARDiscoveryDeviceService arDevice) {
        return true;
    }

    @Override
    @NonNull
    public String getUrl() {
        return "http://www.dronestore.example/buy-drone/";
    }

    @Override
    public boolean shouldOpenUrl() {
        return true;
    }

    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle i_arguments) {
        AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
        logger.logEvent("BuyADroneClick");
        return null;
    }
}
