/*
 * A mutable holder for whether the last flight saved media and which mass storage holds it.
 */
package com.renrinix.freeflight3.ARWelcome.media;

import com.renrinix.freeflight3.model.IObserver;

public class LastFlightInfo {

    public boolean hasSavedMediaInLastFlight;
    public int mediaMassStorageId;

    public interface IProvider {
        void unregisterObserver(IObserver<LastFlightInfo> observer);
    }
}
