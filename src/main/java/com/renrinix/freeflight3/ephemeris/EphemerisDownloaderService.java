/*
 * Runs the ephemeris check on the worker thread of an IntentService, so the blocking network
 * downloads in EphemerisUtils stay off the main thread.
 */
package com.renrinix.freeflight3.ephemeris;

import android.app.IntentService;
import android.content.Intent;

/**
 * Service to check the GPS ephemeris at the application startup and update them
 * if needed
 *
 */
public class EphemerisDownloaderService extends IntentService {

    public EphemerisDownloaderService() {
        super("GPSEphemerisDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EphemerisUtils.checkDownloadGPSEphemeris(this);
    }
}
