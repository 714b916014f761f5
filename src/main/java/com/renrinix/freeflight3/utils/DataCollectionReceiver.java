/*
 * On each broadcast, disables itself when no collected data is pending, so it stops waking the
 * app. Otherwise it starts the sending service, but only if the internet is reachable; when it is
 * not, the receiver stays enabled for the next broadcast.
 */
package com.renrinix.freeflight3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled while collected data waits to be sent: on a network change that brings the internet
 * back, it starts {@link DataCollectionService}.
 */
public class DataCollectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DataCollectionUtils.isPendingDataPresent(context)) {
            ARReceiver.disableReceiver(context, DataCollectionReceiver.class);
        } else if (ARNetworkStatusReceiver.isInternetReachable()) {
            context.startService(new Intent(context, DataCollectionService.class));
        }
    }
}
