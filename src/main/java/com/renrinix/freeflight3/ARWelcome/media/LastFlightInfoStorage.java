/*
 * Reduces an ILastFlightInfoStore's last-flight updates to a single boolean for a listener.
 * observe() registers an internal observer with the store. Each change becomes a has-saved-media
 * flag passed to the listener. close() removes that same observer through the store's provider.
 */
package com.renrinix.freeflight3.ARWelcome.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.model.IObserver;

public class LastFlightInfoStorage {

    @Nullable
    private final LastFlightInfoStorageListener mListener;
    private final ILastFlightInfoStore mStore;

    /**
     * One observer instance is used for both registering and unregistering, so close() removes
     * exactly what observe() added.
     */
    private final IObserver<LastFlightInfo> observer = new IObserver<LastFlightInfo>() {
        @Override
        public void onChange(@Nullable LastFlightInfo object) {
            if (mListener != null) {
                // A null update counts as no saved media, so the listener receives false.
                final boolean hasSavedMediaInLastFlight = object != null && object.hasSavedMediaInLastFlight;
                mListener.onChecked(hasSavedMediaInLastFlight);
            }
        }
    };

    public LastFlightInfoStorage(@NonNull final ILastFlightInfoStore store,
                                 @Nullable final LastFlightInfoStorageListener listener) {
        mStore = store;
        mListener = listener;
    }

    public void observe() {
        mStore.registerLastFlightInfoObserver(observer);
    }

    public void close() {
        final LastFlightInfo.IProvider provider = mStore.getLastFlightInfoProvider();
        // When the store has no provider, nothing is unregistered.
        if (provider != null) {
            provider.unregisterObserver(observer);
        }
    }

    public interface LastFlightInfoStorageListener {
        void onChecked(final boolean hasSavedMediaInLastFlight);
    }
}
