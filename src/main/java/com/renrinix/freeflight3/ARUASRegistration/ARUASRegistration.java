/*
 * Acts as a menu entry factory that supplies no fragment. When chosen, it logs a click event
 * through the Facebook app events logger and reports that a fixed web page should be opened
 * instead.
 */
package com.renrinix.freeflight3.ARUASRegistration;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.AppEventsLogger;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARUASRegistration extends ARFactory {

    private static final String FB_APP_EVENTS_UAS_REGISTRATION_CLICK = "UASRegistrationClick";

    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle extras) {
        AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
        logger.logEvent(FB_APP_EVENTS_UAS_REGISTRATION_CLICK);

        // No fragment: this entry opens the registration URL instead
        return null;
    }

    @Override
    public boolean isPresent(ARDiscoveryDeviceService deviceService) {
        // Returns true for every device, including null, because the parameter is never read.
        return true;
    }

    @Override
    public boolean shouldOpenUrl() {
        return true;
    }

    @NonNull
    @Override
    public String getUrl() {
        return "http://www.faa.gov/uas/registration/";
    }
}
