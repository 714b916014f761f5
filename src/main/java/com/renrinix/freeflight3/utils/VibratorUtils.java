/*
 * Vibrates the device for a given time through the system vibrator service, doing nothing when
 * there is no context or no vibrator.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short vibrations for alerts.
 */
public class VibratorUtils {

    /**
     * Vibrates for the given time; does nothing without a context or a vibrator.
     */
    public static void vibrate(Context context, long milliseconds) {
        if (context != null) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // hasVibrator is false on hardware with no vibrator, so no vibration is attempted
            // there.
            if ((vibrator != null) && vibrator.hasVibrator()) {
                vibrator.vibrate(milliseconds);
            }
        }
    }
}
