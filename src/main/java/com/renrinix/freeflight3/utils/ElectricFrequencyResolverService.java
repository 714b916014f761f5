/*
 * Runs on the IntentService worker thread. It reads the location that ElectricFrequencyResolver
 * saved, asks the platform geocoder for one address at that spot, and hands that address's country
 * code back to ElectricFrequencyResolver to store. A missing location, an absent geocoder, an
 * empty result, a missing country code or a geocoder error all leave the stored country as it was.
 */
package com.renrinix.freeflight3.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the country of the location saved by {@link ElectricFrequencyResolver} through the
 * platform geocoder, and saves its code. Without a geocoder, or when it cannot answer (e.g.
 * offline), the country stays unresolved.
 */
public class ElectricFrequencyResolverService extends IntentService {

    private static final String TAG = ElectricFrequencyResolverService.class.getSimpleName();

    public ElectricFrequencyResolverService() {
        super("ElectricFrequencyResolverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = ElectricFrequencyResolver.getSavedLocation(this);
        if ((location != null) && Geocoder.isPresent()) {
            try {
                // Asks for at most one result. getFromLocation may block on network or disk, so it
                // runs here on the worker thread rather than the main one.
                List<Address> addresses = new Geocoder(this, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if ((addresses != null) && !addresses.isEmpty() && (addresses.get(0).getCountryCode() != null)) {
                    ElectricFrequencyResolver.saveCountryCode(this, addresses.get(0).getCountryCode());
                }
            } catch (IOException | IllegalArgumentException e) {
                // IOException covers a geocoder service or network failure, and
                // IllegalArgumentException covers a latitude or longitude out of range. Either one
                // is only logged, so the country simply stays unresolved.
                Log.w(TAG, "Country of the location not found: " + e.getMessage());
            }
        }
    }
}
