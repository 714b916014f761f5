/*
 * Runs FirmwareVersionChecker.checkFirmwareVersionsOnServer on the IntentService worker thread,
 * one start at a time, so the server request stays off the main thread.
 * FirmwareVersionCheckerReceiver is what starts it.
 */
package com.renrinix.freeflight3.utils;

import android.app.IntentService;
import android.content.Intent;

/**
 * Asks the update server for the latest and the blacklisted firmware versions, at most once a day
 * (see {@link FirmwareVersionChecker#checkFirmwareVersionsOnServer}); until that succeeds,
 * {@link FirmwareVersionCheckerReceiver} starts it again on each network change.
 */
public class FirmwareVersionCheckerService extends IntentService {

    public FirmwareVersionCheckerService() {
        super("FirmwareVersionCheckerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirmwareVersionChecker.checkFirmwareVersionsOnServer(this);
    }
}
