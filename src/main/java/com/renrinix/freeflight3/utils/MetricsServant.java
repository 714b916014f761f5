/*
 * Formats speed, altitude and distance as a number followed by a unit string from resources. Speed
 * and large distances keep at most one decimal through the shared "#.#" pattern.
 */
package com.renrinix.freeflight3.utils;

import android.content.res.Resources;

import com.renrinix.freeflight3.arutils.R;

import java.text.DecimalFormat;

public class MetricsServant {
    //
    //  Private variables
    //
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");

    //
    //  Public Methods
    //

    public String formatSpeedString(Resources res, float speed)
    {
        return decimalFormat.format(speed) + " " + res.getString(R.string.UT050003);
    }

    public String formatAltitudeString(Resources res, float altitude)
    {
        return Math.round(altitude) + " " + res.getString(R.string.UT050002);
    }


    public String formatDistanceString(Resources res, float distance)
    {
        // A negative distance means unknown and shows "?". From 1000 up, the value is divided by
        // 1000 and shown with the other unit, e.g. 1530 becomes "1.5".
        if (distance < 0)
            return "?";
        else if (distance >= 1000)
            return decimalFormat.format(distance / 1000f) + " " + res.getString(R.string.UT050005);
        else
            return Math.round(distance) + " " + res.getString(R.string.UT050002);
    }
}
