/*
 * Callback receiving the extras Bundle of each notification-dictionary broadcast.
 */
package com.renrinix.controller.devicecontrollers;

import android.os.Bundle;

public interface SkyControllerNotificationDictionaryReceiverDelegate {
    void onSkyControllerNotificationDictionaryChanged(Bundle dictionary);
}
