/*
 * Implemented by whoever needs the changed entries, each keyed by its notification name.
 */
package com.renrinix.controller.devicecontrollers;

import android.os.Bundle;

/**
 * Callback for changes to a device controller's notification dictionary; it receives the changed
 * entries.
 */
public interface NotificationDictionaryReceiverDelegate {
    void onNotificationDictionaryChanged(Bundle dictionary);
}
