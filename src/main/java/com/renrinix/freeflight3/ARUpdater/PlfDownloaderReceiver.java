/*
 * Broadcast receiver that does nothing when it receives an intent.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlfDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
