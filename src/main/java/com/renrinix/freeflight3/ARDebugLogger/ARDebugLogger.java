/*
 * Plugs the debug logger into the app's factory scheme by building a controller for the debug
 * screen. isPresent returns false for every device, whatever it is.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import android.os.Bundle;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARDebugLogger extends ARFactory
{
    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle args)
    {
        return new ARDebugLoggerMultiFragmentController();
    }

    @Override
    public boolean isPresent(ARDiscoveryDeviceService device)
    {
        return false;
    }
}
