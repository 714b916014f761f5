/*
 * Gives access to the last-flight provider and lets callers register LastFlightInfo observers.
 */
package com.renrinix.freeflight3.ARWelcome.media;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.model.IObserver;

public interface ILastFlightInfoStore {

    LastFlightInfo.IProvider getLastFlightInfoProvider();

    void registerLastFlightInfoObserver(@NonNull IObserver<LastFlightInfo> observer);
}
