/*
 * Callback interface that pairs raw location and provider-status updates with drone distance,
 * speed and altitude values, each passed as a float.
 */
package com.renrinix.freeflight3.generic;

import android.location.Location;
import android.os.Bundle;

public interface ARGPSListener
    {
        public void onLocationChanged(Location location);
        public void onStatusChanged(String provider, int status, Bundle extras);
        public void onDistanceToDroneChanged(float distanceInMeter);
        public void onDroneSpeedChanged(float droneSpeedInMeter);
        public void onDroneAltitudeChanged(float altitudeInMeter);
    }
