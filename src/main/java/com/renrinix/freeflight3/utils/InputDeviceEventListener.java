/*
 * Receiver for device input: motion arrives as a typed device state, keys as raw KeyEvents.
 */
package com.renrinix.freeflight3.utils;

import android.view.KeyEvent;

public interface InputDeviceEventListener<T extends InputDeviceState>
{
    public boolean dispatchGenericMotionEvent(T inputDeviceState);
    public boolean dispatchKeyEvent(KeyEvent event);
}
