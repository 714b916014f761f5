/*
 * Forwards each received broadcast's extras Bundle to the delegate given at construction; with a
 * null delegate the broadcast is ignored.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SkyControllerNotificationDictionaryReceiver extends BroadcastReceiver {

    private SkyControllerNotificationDictionaryReceiverDelegate delegate;

    public SkyControllerNotificationDictionaryReceiver(SkyControllerNotificationDictionaryReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras returns null when the intent has no extras, and it is passed on as is.
        Bundle dictionary = intent.getExtras();

        if (delegate != null) {
            delegate.onSkyControllerNotificationDictionaryChanged(dictionary);
        }
    }
}
