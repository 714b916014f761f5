package com.renrinix.freeflight3.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils
{
    private static final double LAT_MAX = 90;
    private static final double LAT_MIN = -90;
    private static final double LNG_MAX = 180;
    private static final double LNG_MIN = -180;

    public LocationUtils()
    {
    }

    /** Returns whichever of the new Location reading and the current Location fix is better
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    public static Location getBetterLocation(Location location, Location currentBestLocation)
    {
        if (location != null)
        {
            // Returns the given fix, or the current best, whichever wins; with both null the
            // result is null.
            if (currentBestLocation == null)
            {
                // A new location is always better than no location
                currentBestLocation = location;
            }
            else
            {
                // Check whether the new location fix is newer or older
                final int TWO_MINUTES = 1000 * 60 * 2;
                // Times are in milliseconds, so two minutes is 120000 ms.
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                if (isSignificantlyNewer)
                {
                    currentBestLocation = location;
                }
                // If the new location is more than two minutes older, it must be worse
                else if (isSignificantlyOlder)
                {
                }
                else
                {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // Above 200 m worse, a newer fix from the same provider is still rejected.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate)
                    {
                        currentBestLocation = location;
                    }
                    else if (isNewer && !isLessAccurate)
                    {
                        currentBestLocation = location;
                    }
                    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                    {
                        currentBestLocation = location;
                    }
                }
            }
        }

        return currentBestLocation;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2)
    {
        if (provider1 == null)
        {
            // Two null providers count as the same.
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static LatLng locationToLatLng(Location location)
    {
        if (location != null)
            return new LatLng(location.getLatitude(), location.getLongitude());
        else
            return null;
    }

    public static LatLng latLngFromValues(double latitude, double longitude)
    {
        // Inclusive bounds; anything outside returns null instead of a LatLng.
        if (    (latitude >= LAT_MIN) && (latitude <= LAT_MAX)
                && (longitude >= LNG_MIN) && (longitude <= LNG_MAX)
        ){
            return new LatLng(latitude, longitude);
        }

        return null;
    }
}
