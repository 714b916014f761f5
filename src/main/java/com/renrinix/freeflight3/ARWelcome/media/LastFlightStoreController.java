/*
 * Works out from default shared preferences (through LastMedia) whether the last flight saved
 * media usable on the current device, and reports it to a listener. start() registers a preference
 * listener and computes a first value without publishing it. loadLastFlightInfo() sets the device
 * controller, recomputes and publishes. After that, each change to the saved-media key does the
 * same. close() unregisters and then resets the stored values.
 */
package com.renrinix.freeflight3.ARWelcome.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.utils.MassStorageUtils;

public class LastFlightStoreController {

    @NonNull
    private final Context mContext;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    @Nullable
    private final Listener mControllerListener;

    @Nullable
    private DeviceController mCurrentDeviceController;

    /**
     * A single instance that update() overwrites in place and publishInfo() reads.
     */
    private final LastFlightInfo mFlightInfo = new LastFlightInfo();

    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("NewWelcome", "onSharedPreferenceChanged " + key);
            // Only this key triggers a recompute; changes to any other key are ignored.
            if ("HasSavedMediaInLastFlight".equals(key)) {
                update();
                publishInfo();

            }
        }
    };

    public interface Listener {
        void onLastFlightInfoChanged(final boolean hasSavedMediaInLastFlight, final int mediaMassStorageId);
    }

    public LastFlightStoreController(@NonNull final Context context,
                                     @Nullable final Listener listener) {
        mContext = context;
        mControllerListener = listener;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void start() {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        update();
    }

    public void close() {
        // Unregistering before the reset means the reset's own preference writes do not trigger
        // update() or publishInfo() here.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        resetLastFlightInfo();
    }

    public void resetLastFlightInfo() {
        LastMedia.saveHasSavedMediaInLastFlight(mContext, false);
        // Integer.MAX_VALUE marks "no specific storage"; update() accepts it as a match for any
        // device.
        LastMedia.saveMassStorageId(mContext, Integer.MAX_VALUE);
    }

    public void loadLastFlightInfo(@NonNull final DeviceController deviceController) {
        mCurrentDeviceController = deviceController;
        update();
        publishInfo();
    }

    /**
     * Example: the flag is true and a controller is set. A stored id of 3 with first storage 3
     * gives true, and with first storage 5 gives false. A stored id of Integer.MAX_VALUE gives
     * true. With no controller or a false flag the result is false, and mediaMassStorageId keeps
     * its previous value.
     */
    private void update() {
        boolean hasMediaInLastFlight = LastMedia.hasSavedMediaInLastFlight(mContext);
        if (mCurrentDeviceController != null && hasMediaInLastFlight) {
            mFlightInfo.mediaMassStorageId = LastMedia.getMassStorageId(mContext);
            if (!((mFlightInfo.mediaMassStorageId == Integer.MAX_VALUE) || (mFlightInfo.mediaMassStorageId == MassStorageUtils.getFirstMassStorageId(mCurrentDeviceController)))) {
                hasMediaInLastFlight = false;
            }
        } else {
            hasMediaInLastFlight = false;
        }

        mFlightInfo.hasSavedMediaInLastFlight = hasMediaInLastFlight;
    }

    private void publishInfo() {
        if (mControllerListener != null) {
            // Does nothing when no listener was given.
            mControllerListener.onLastFlightInfoChanged(mFlightInfo.hasSavedMediaInLastFlight,
                    mFlightInfo.mediaMassStorageId);
        }
    }

}
