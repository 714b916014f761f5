/*
 * Compares a distance value with a maximum read from shared preferences (2000 when unset) and
 * switches a distance icon and label between white and red. distanceColorId keeps the current
 * colour, so the recolour happens only when the limit is crossed; the vibration and alert also
 * fire on that crossing, and only when turning red. The colours are applied on the UI thread.
 */
package com.renrinix.freeflight3.generic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.VibratorUtils;

public class FlightCylinderHelper
{
    /**
     * Starts white, matching the display's initial state; it is changed only by
     * checkChangeDistanceLimits.
     */
    private int distanceColorId = R.color.ar_white;

    /**
     * With a maximum of 2000, an update at 2100 turns a white display red once and vibrates;
     * further updates above 2000 do nothing, and one at 1900 turns it white again with no
     * vibration.
     */
    public void checkChangeDistanceLimits(final Activity activity, final ARImageView distanceImage, final ARLabel distanceLabel, ARAlertSoundPlayerListener listener, float currentDistance)
    {
        if (activity != null)
        {
            SharedPreferences defaultPrefs = activity.getSharedPreferences(
                    "ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            float distanceMax = defaultPrefs.getFloat("ARDRONE3_MAX_DISTANCE_KEY", 2000);

            if (currentDistance >= distanceMax && distanceColorId == R.color.ar_white)
            {
                distanceColorId = R.color.ar_red;
                changeItemsColor(activity, distanceImage, distanceLabel, activity.getResources().getColor(distanceColorId));

                // Vibrates only when the display turns red, not on every update beyond the limit.
                VibratorUtils.vibrate(activity, 500);

                if (listener != null)
                {
                    listener.playAlertSoundNeeded();
                }

            }
            else if (currentDistance <= distanceMax && distanceColorId == R.color.ar_red)
            {
                distanceColorId = R.color.ar_white;
                changeItemsColor(activity, distanceImage, distanceLabel, activity.getResources().getColor(distanceColorId));
            }
        }
    }

    private void changeItemsColor(final Activity activity, final ARImageView distanceImage, final ARLabel distanceLabel, final int distanceColor)
    {
        if (activity != null)
        {
            // The views are themed through runOnUiThread, so this method can be called from any
            // thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ARTheme distanceTheme = new ARTheme();
                    // The same colour is used for the first and third slots, with R.color.clear in
                    // the middle slot.
                    ARColorSet distanceColorSet = new ARColorSet(distanceColor, activity.getResources().getColor(R.color.clear), distanceColor);
                    distanceTheme.setColorSetNormal(distanceColorSet);
                    distanceImage.setARTheme(distanceTheme);
                    distanceLabel.setARTheme(distanceTheme);
                }
            });
        }
    }
   
}
