/*
 * Starts the firmware check when a network change arrives and ARNetworkStatusReceiver reports the
 * internet reachable. Otherwise the broadcast is ignored and the receiver waits for the next
 * change.
 */
package com.renrinix.freeflight3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled while the firmware versions of the day are still unknown: on a network change that
 * brings the internet back, it starts {@link FirmwareVersionCheckerService}.
 */
public class FirmwareVersionCheckerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ARNetworkStatusReceiver.isInternetReachable()) {
            context.startService(new Intent(context, FirmwareVersionCheckerService.class));
        }
    }
}
