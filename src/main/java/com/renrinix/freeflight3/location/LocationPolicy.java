/*
 * Chooses which location source a SmartLocationManager should run, based on lifecycle,
 * connected-device, skycontroller GPS and flight-state events. Each handler updates one of the
 * boolean flags and then calls updateLocationManagerMode, which turns the current flags into a
 * single mode. Skycontroller GPS notifications are also turned into Location objects and passed to
 * the manager. The constructor already applies the flags, so the manager is set to stopped until
 * onResume is called.
 */
package com.renrinix.freeflight3.location;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.freeflight3.utils.DeviceUtils;

public class LocationPolicy {

    public static final float GPS_MIN_ACCURACY_IN_METER = 12f;
    private static final String TAG = "LocationPolicy";
    /**
     * Default returned by getDouble when a coordinate key is missing; 500 is outside any valid
     * latitude (±90) or longitude (±180), so a value equal to it means no position.
     */
    private static final float DEFAULT_GPS_VALUE = 500;

    private final SmartLocationManager mLocationManager;
    /**
     * Last fix state reported by the skycontroller; while false, position notifications count as
     * having no location.
     */
    private boolean mGpsSkycontrollerFixed = false;
    /**
     * True only after a fixed, complete skycontroller position; it gives skycontroller mode
     * priority over the device-based modes.
     */
    private boolean hasSkycontrollerLocation = false;
    private boolean isFlying = false;
    private boolean isConnectedToBebopOrFixedWingFamily = false;
    private boolean isResumed = false;

    public LocationPolicy(@NonNull SmartLocationManager locationManager) {
        mLocationManager = locationManager;
        updateLocationManagerMode();
    }

    public void onResume() {
        Log.d(TAG, "onResume ");
        isResumed = true;
        updateLocationManagerMode();
    }

    public void onPause() {
        Log.d(TAG, "onPause ");
        isResumed = false;
        updateLocationManagerMode();
    }

    /**
     * Connecting the skycontroller changes nothing by itself; skycontroller mode starts only when
     * a usable position arrives.
     */
    public void onSkyControllerDeviceControllerConnected() {
        Log.d(TAG, "onSkyControllerDeviceControllerConnected");
    }

    public void onSkyControllerDeviceControllerDisconnected() {
        Log.d(TAG, "onSkyControllerDeviceControllerDisconnected ");
        // Without this, the manager would stay in skycontroller mode after the source is gone.
        hasSkycontrollerLocation = false;
        updateLocationManagerMode();
    }

    /**
     * A null dictionary is treated as every key having changed, so both entries are read from
     * incomingBundle. The fix entry is handled before the position entry, so an update that
     * carries both uses the new fix state.
     */
    public void onSkyControllerNotificationDictionaryChanged(@Nullable Bundle dictionary, @Nullable ARBundle incomingBundle) {
        if (incomingBundle != null) {
            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification")) {
                Bundle skyControllerGpsInformation = incomingBundle.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification");
                if (skyControllerGpsInformation != null) {
                    // getByte returns 0 for a missing key, so an absent value means not fixed.
                    mGpsSkycontrollerFixed = (skyControllerGpsInformation.getByte("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey") == 1);
                    Log.d(TAG, "mGpsSkycontrollerFixed  " + mGpsSkycontrollerFixed);
                }
            }
            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification")) {
                Bundle skyControllerGpsInformation = incomingBundle.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification");
                if (mGpsSkycontrollerFixed && skyControllerGpsInformation != null) {
                    double latitude = skyControllerGpsInformation.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                    double longitude = skyControllerGpsInformation.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                    // Example: a bundle with a latitude but no longitude key yields longitude 500,
                    // so it is treated as having no location.
                    if (latitude != DEFAULT_GPS_VALUE && longitude != DEFAULT_GPS_VALUE) {
                        Location gpsLocation = new Location(SmartLocationManager.SKYCONTROLLER_PROVIDER);
                        gpsLocation.setLatitude(latitude);
                        gpsLocation.setLongitude(longitude);
                        // The mode is switched before the position is delivered, so the other
                        // providers' updates are removed before this position is stored and
                        // published.
                        hasSkycontrollerLocation = true;
                        updateLocationManagerMode();
                        mLocationManager.onLocationChanged(gpsLocation);
                    } else {
                        hasSkycontrollerLocation = false;
                        updateLocationManagerMode();
                    }
                } else {
                    // Leaving skycontroller mode makes SmartLocationManager.stopMode drop its
                    // stored skycontroller position, so selection falls back to other sources.
                    hasSkycontrollerLocation = false;
                    updateLocationManagerMode();
                }
            }
        }
    }

    /**
     * Priority, first match wins: paused gives STOPPED, DeviceUtils.isSkycontroller() gives GPS, a
     * skycontroller position gives SKYCONTROLLER, an ARDrone3 or fixed-wing controller gives FUSED
     * on the ground and STOPPED in flight, and anything else gives DEFAULT. Example: resumed, no
     * skycontroller position, ARDrone3 connected and hovering gives STOPPED. setMode ignores an
     * unchanged mode, so repeated calls are cheap.
     */
    private void updateLocationManagerMode() {
        if (!isResumed) {
            mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_STOPPED);
        } else if (DeviceUtils.isSkycontroller()) {
            mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_GPS);
        } else if (hasSkycontrollerLocation) {
            mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_SKYCONTROLLER);
        } else {
            if (isConnectedToBebopOrFixedWingFamily) {
                if (isFlying) {
                    mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_STOPPED);
                } else {
                    mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_FUSED);
                }
            } else {
                mLocationManager.setMode(SmartLocationManager.LOCATION_MODE_DEFAULT);
            }
        }
    }

    public void onDeviceControllerConnected(@NonNull DeviceController deviceController) {
        Log.d(TAG, "onDeviceControllerConnected() called with: deviceController = [" + deviceController + "]");
        // Any other controller type clears the flag, so a new connection replaces the previous
        // value.
        isConnectedToBebopOrFixedWingFamily = (deviceController instanceof ARDrone3DeviceController || deviceController instanceof FixedWingDeviceController);
        updateLocationManagerMode();
    }

    public void onDeviceControllerDisconnected() {
        Log.d(TAG, "onDeviceControllerDisconnected ");
        isConnectedToBebopOrFixedWingFamily = false;
        // Without this reset, isFlying could stay true after the device is gone, and the next
        // ARDrone3 or fixed-wing connection would start in STOPPED instead of FUSED.
        isFlying = false;
        updateLocationManagerMode();
    }

    /**
     * Reads only the ARDrone3 flying-state entry, using the same null-dictionary convention as the
     * skycontroller handler.
     */
    public void onNotificationDictionaryChanged(@Nullable Bundle dictionary, @Nullable ARBundle incomingBundle) {
        if ((dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification")) && incomingBundle != null) {
            Bundle flyingStateChanged = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            Log.d(TAG, "flyingStateChanged: " + flyingStateChanged);

            if (flyingStateChanged != null) {
                // getInt returns 0 for a missing key, so a bundle without the state key is read as
                // state value 0.
                int flyingState = flyingStateChanged.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey");
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingstatechanged = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingState);
                Log.d(TAG, "flyingstatechanged:" + flyingstatechanged);
                // States not listed here leave isFlying and the mode unchanged.
                switch (flyingstatechanged) {
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                        // Takeoff and landing count as flying, so location updates stay stopped
                        // for the whole manoeuvre.
                        isFlying = true;
                        updateLocationManagerMode();
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                        isFlying = false;
                        updateLocationManagerMode();
                        break;
                }
            }
        }
    }
}
