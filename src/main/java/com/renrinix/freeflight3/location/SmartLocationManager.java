/*
 * Wraps Android's LocationManager and sends one selected position to every registered listener.
 * setMode stops the previous mode's requests and starts the new one's. GPS mode requests
 * GPS-provider updates and registers a GPS fix broadcast receiver. Fused mode makes a
 * criteria-based request, as does default mode while it has at least one listener; stopped and
 * skycontroller modes request nothing. Incoming positions are stored per source, and
 * updateSelectedLocation picks a skycontroller position first, otherwise the better of the GPS and
 * other-provider positions, and delivers a copy. Status changes, including those built from the
 * fix broadcast, are forwarded to listeners unchanged. The listener list is guarded by
 * synchronizing on mListeners.
 */
package com.renrinix.freeflight3.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.utils.LocationUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class SmartLocationManager implements LocationListener {

    /**
     * Provider name that LocationPolicy puts on the Location objects it builds; onLocationChanged
     * uses it to tell skycontroller positions from system ones.
     */
    static final String SKYCONTROLLER_PROVIDER = "skycontroller";

    private static final String TAG = "SmartLocationManager";

    static final int LOCATION_MODE_DEFAULT = 0;
    static final int LOCATION_MODE_STOPPED = 1;
    static final int LOCATION_MODE_SKYCONTROLLER = 2;
    static final int LOCATION_MODE_GPS = 3;
    static final int LOCATION_MODE_FUSED = 4;

    private static final String GPS_FIX_CHANGE_ACTION = "android.location.GPS_FIX_CHANGE";
    private static final String EXTRA_GPS_ENABLED = "enabled";
    /**
     * Updates come at most every 10 seconds, with no minimum distance, so they are driven only by
     * time.
     */
    private static final long GPS_REFRESH_TIME = 10000;
    private static final float GPS_REFRESH_DISTANCE = 0.0f;
    /**
     * A position more than 11 s newer than the other wins regardless of accuracy; the nanosecond
     * form is 11000 × 1,000,000 = 11,000,000,000 ns, for elapsed-realtime comparisons.
     */
    private static final long SWITCH_ON_FRESHNESS_CLIFF_MS = 11000;
    private static final long SWITCH_ON_FRESHNESS_CLIFF_NS = SWITCH_ON_FRESHNESS_CLIFF_MS * 1000000;
    /**
     * Accuracy in metres stamped on skycontroller positions, which are built without one, so they
     * pass accuracy-based checks such as checkAccuracy.
     */
    private static final float DEFAULT_SKYCONTROLLER_ACCURACY = 5;
    private static final IntentFilter GPS_FIX_CHANGE_INTENT_FILTER = new IntentFilter(GPS_FIX_CHANGE_ACTION);
    private final LocationManager mLocationManager;
    /**
     * The manager starts in stopped mode and the constructor requests nothing.
     */
    private int mMode = LOCATION_MODE_STOPPED;

    private final ArrayList<LocationListener> mListeners = new ArrayList<>();

    /**
     * Latest position from the GPS provider; it is not cleared when the mode changes, so an old
     * fix can still be compared later.
     */
    private Location mGPSLocation;

    /**
     * Latest position from any provider other than GPS, such as network or criteria-chosen
     * providers.
     */
    private Location mFusedLocation;

    /**
     * Copy last delivered to listeners; it is replaced by a new object on each selection.
     */
    private Location mSelectedLocation;
    private Location mSkycontrollerLocation;
    /**
     * Lets stopMode unregister the receiver only if it was registered; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean mGpsReceiverRegistered;

    private final BroadcastReceiver mGpsLocalGpsFixStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GPS_FIX_CHANGE_ACTION.equals(action)) {
                // A missing extra counts as no fix, which is reported as TEMPORARILY_UNAVAILABLE.
                boolean fixed = intent.getBooleanExtra(EXTRA_GPS_ENABLED, false);
                onStatusChanged("gps", fixed ? LocationProvider.AVAILABLE : LocationProvider.TEMPORARILY_UNAVAILABLE, null);
            }

        }
    };

    public SmartLocationManager(@NonNull Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The list allows duplicates, so a listener added twice gets every callback twice until it is
     * removed twice. In default mode, each addition makes another criteria request with this
     * object as the system listener.
     */
    public void requestLocationUpdates(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }

        if (mMode == LOCATION_MODE_DEFAULT && mListeners.size() > 0) {
            startFusedRequest();
        }
    }

    public void removeUpdates(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }

        // Only default mode stops when the last listener leaves; the other modes keep their
        // requests running with no listeners.
        if (mMode == LOCATION_MODE_DEFAULT && mListeners.size() == 0) {
            stopMode(LOCATION_MODE_DEFAULT);
        }
    }

    /**
     * Before any position has been selected, this falls back to the system's last GPS and network
     * fixes, and LocationUtils.getBetterLocation picks between them.
     */
    public Location getLastKnownLocation() {
        Location selectedLocation;
        if (mSelectedLocation == null) {
            Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            selectedLocation = LocationUtils.getBetterLocation(gpsLocation, networkLocation);
        } else {
            selectedLocation = mSelectedLocation;
        }

        return selectedLocation;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        Log.d(TAG, "onLocationChanged() called with: location = [" + location + "]");
        // Skycontroller positions skip the accuracy check and are stamped with
        // DEFAULT_SKYCONTROLLER_ACCURACY.
        if (SKYCONTROLLER_PROVIDER.equals(location.getProvider())) {
            mSkycontrollerLocation = location;
            mSkycontrollerLocation.setAccuracy(DEFAULT_SKYCONTROLLER_ACCURACY);
            updateSelectedLocation();
        } else if (location.hasAccuracy() && location.getAccuracy() > 0) {
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                mGPSLocation = location;
            } else {
                mFusedLocation = location;
            }
            updateSelectedLocation();
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged() called with: provider = [" + provider + "], status = [" + status + "], extras = [" + extras + "]");
        synchronized (mListeners) {
            // Iterating from the end means a listener that removes itself during its callback does
            // not cause a listener to be skipped. The lock is held during callbacks; Java monitors
            // are reentrant, so the same thread can still call requestLocationUpdates or
            // removeUpdates.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                mListeners.get(i).onStatusChanged(provider, status, extras);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Setting the current mode again does nothing; otherwise the old mode is always stopped before
     * the new one starts.
     */
    public void setMode(@LocationMode int mode) {
        if (mMode != mode) {
            stopMode(mMode);
            mMode = mode;
            startMode(mMode);
        }
    }

    private void startMode(@LocationMode int mode) {
        switch (mode) {
            case LOCATION_MODE_DEFAULT:
                Log.d(TAG, "startMode default");
                // With no listeners, nothing is requested here; requestLocationUpdates starts the
                // request when the first listener is added.
                if (mListeners.size() > 0) {
                    startFusedRequest();
                }
                break;

            case LOCATION_MODE_STOPPED:
                Log.d(TAG, "startMode stopped");
                break;

            // Skycontroller positions come in through onLocationChanged from LocationPolicy, so
            // nothing is requested from the system.
            case LOCATION_MODE_SKYCONTROLLER:
                Log.d(TAG, "startMode skycontroller");
                break;

            case LOCATION_MODE_GPS:
                Log.d(TAG, "startMode gps");
                startGpsRequest();
                break;

            case LOCATION_MODE_FUSED:
                Log.d(TAG, "startMode fused");
                startFusedRequest();
                break;
        }
    }

    /**
     * Leaving stopped mode needs no cleanup. Leaving skycontroller mode drops the stored
     * skycontroller position so the next selection uses GPS or other positions.
     */
    private void stopMode(@LocationMode int mode) {
        switch (mode) {
            case LOCATION_MODE_SKYCONTROLLER:
                mSkycontrollerLocation = null;
                break;

            case LOCATION_MODE_GPS:
                if (mGpsReceiverRegistered) {
                    ARApplication.getAppContext().unregisterReceiver(mGpsLocalGpsFixStatusChangeReceiver);
                    mGpsReceiverRegistered = false;
                }
                // falls through: GPS mode also removes location updates
            case LOCATION_MODE_FUSED:
            case LOCATION_MODE_DEFAULT:
                // Cancels every request made with this object as the listener, whether
                // provider-based or criteria-based.
                mLocationManager.removeUpdates(this);
                break;
        }
    }

    /**
     * Needs both the GPS hardware feature and an enabled GPS provider. If either is missing, the
     * mode stays GPS but no updates arrive and the receiver is not registered.
     */
    private void startGpsRequest() {
        boolean hasGps = ARApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if (hasGps && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_REFRESH_TIME, GPS_REFRESH_DISTANCE, this);
            ARApplication.getAppContext().registerReceiver(mGpsLocalGpsFixStatusChangeReceiver, GPS_FIX_CHANGE_INTENT_FILTER);
            mGpsReceiverRegistered = true;
        } else {
            Log.e(TAG, "startGpsRequest no gps provider");
        }
    }

    private void startFusedRequest() {
        boolean hasLocation = ARApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        if (hasLocation) {
            // An empty Criteria lets the system choose the provider; a null Looper delivers
            // callbacks on the calling thread's looper.
            mLocationManager.requestLocationUpdates(GPS_REFRESH_TIME, GPS_REFRESH_DISTANCE, new Criteria(), this, null);
        } else {
            Log.e(TAG, "startFusedRequest no feature location");
        }
    }

    /**
     * Example: GPS at 8 m accuracy and another provider at 20 m, both within 11 s of each other,
     * selects GPS; if the other position is 15 s newer, it wins instead.
     */
    private void updateSelectedLocation() {
        if (mSkycontrollerLocation != null) {
            mSelectedLocation = new Location(mSkycontrollerLocation);
        } else if (isBetterThan(mGPSLocation, mFusedLocation)) {
            mSelectedLocation = new Location(mGPSLocation);
        } else if (mFusedLocation != null) {
            mSelectedLocation = new Location(mFusedLocation);
        }
        if (mSelectedLocation != null) {
            Log.d(TAG, "mSelectedLocation lat = [" + mSelectedLocation.getLatitude() + "], long = [" + mSelectedLocation.getLongitude() + "] provider =  " + mSelectedLocation.getProvider() + " | accuracy = " + mSelectedLocation.getAccuracy());
            synchronized (mListeners) {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    mListeners.get(i).onLocationChanged(mSelectedLocation);
                }
            }
        }
    }

    /**
     * Passes only when the location is non-null, has an accuracy and that accuracy is at most the
     * limit; for example, 12 m passes against GPS_MIN_ACCURACY_IN_METER.
     */
    public static boolean checkAccuracy(Location location, float accuracy) {
        return location != null && location.hasAccuracy() && location.getAccuracy() <= accuracy;
    }

    @SuppressLint("NewApi")
    private static boolean isBetterThan(@Nullable Location locationA, @Nullable Location locationB) {
        boolean best = false;

        if (locationA != null && locationB != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (locationA.getTime() > locationB.getTime() + SWITCH_ON_FRESHNESS_CLIFF_MS) {
                    // A is newer

                    return true;
                } else if (locationB.getTime() > locationA.getTime() + SWITCH_ON_FRESHNESS_CLIFF_MS) {
                    // B is newer
                    return false;
                }
            } else {
                if (locationA.getElapsedRealtimeNanos() > locationB.getElapsedRealtimeNanos() + SWITCH_ON_FRESHNESS_CLIFF_NS) {
                    // A is newer
                    return true;
                } else if (locationB.getElapsedRealtimeNanos() > locationA.getElapsedRealtimeNanos() + SWITCH_ON_FRESHNESS_CLIFF_NS) {
                    // B is newer
                    return false;
                }
            }

            if (locationA.hasAccuracy()) {
                if (locationB.hasAccuracy()) {
                    best = locationA.getAccuracy() < locationB.getAccuracy();
                } else {
                    best = true;
                }
            }
        } else if (locationA != null) {
            best = true;
        }

        return best;
    }

    /**
     * Source-only annotation that lets lint check that setMode receives one of the five mode
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LOCATION_MODE_DEFAULT, LOCATION_MODE_GPS, LOCATION_MODE_FUSED, LOCATION_MODE_SKYCONTROLLER, LOCATION_MODE_STOPPED})
    public @interface LocationMode {
    }
}
