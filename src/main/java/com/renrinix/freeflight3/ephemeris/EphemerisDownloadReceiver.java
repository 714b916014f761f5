/*
 * Starts EphemerisDownloaderService whenever this receiver gets a broadcast, so the ephemeris
 * check and download run in that service and not in the receiver itself.
 */
package com.renrinix.freeflight3.ephemeris;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to start the ephemeris downloader service
 *
 */
public class EphemerisDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent downloaderServiceIntent = new Intent(context, EphemerisDownloaderService.class);
        context.startService(downloaderServiceIntent);
    }
}
