/*
 * Bridges a broadcast to a delegate fixed at construction. onReceive passes the intent's extras
 * unchanged, so the delegate must accept a null Bundle.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the "DeviceControllerNotificationDictionaryChanged" broadcast and hands its extras (the
 * changed notifications, each under its name) to the delegate. With a null delegate, broadcasts
 * are ignored.
 */
public class NotificationDictionaryReceiver extends BroadcastReceiver {

    private NotificationDictionaryReceiverDelegate delegate;

    /**
     * The delegate is set once here and never replaced.
     */
    public NotificationDictionaryReceiver(NotificationDictionaryReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null when the intent has no extras.
        Bundle dictionary = intent.getExtras();

        // Checked on each broadcast, since the constructor accepts null.
        if (delegate != null) {
            delegate.onNotificationDictionaryChanged(dictionary);
        }
    }
}
