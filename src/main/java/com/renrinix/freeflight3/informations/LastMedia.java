/*
 * Stores three values about the most recent flight's media in the app's default shared
 * preferences, through the Context given to each call, rather than in a dedicated file. Each value
 * has a save method and a getter. Writes go through PreferencesUtils, while reads call
 * SharedPreferences directly with fixed fallbacks: false for the two flags and Integer.MAX_VALUE
 * for the storage id.
 */
package com.renrinix.freeflight3.informations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrinix.freeflight3.utils.PreferencesUtils;

public class LastMedia
{
    public static final String HAS_SAVED_MEDIA_IN_LAST_FLIGHT = "HasSavedMediaInLastFlight";
    public static final String TRANSFER_LAST_MEDIA = "TransferLastMedia";
    public static final String MASS_STORAGE_ID = "MassStorageId";

    /**
     * Reads and writes use different helpers, so both must keep using the same key constant for
     * the value to round-trip.
     */
    public static void saveHasSavedMediaInLastFlight(Context context, boolean hasSavedMediaInLastFlight)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PreferencesUtils.saveBoolean(preferences, HAS_SAVED_MEDIA_IN_LAST_FLIGHT, hasSavedMediaInLastFlight);
    }

    public static boolean hasSavedMediaInLastFlight(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(HAS_SAVED_MEDIA_IN_LAST_FLIGHT, false);
    }

    public static void saveTransferLastMedia(Context context, boolean needToTransferLastMedia)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PreferencesUtils.saveBoolean(preferences, TRANSFER_LAST_MEDIA, needToTransferLastMedia);
    }

    public static boolean transferLastMedia(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(TRANSFER_LAST_MEDIA, false);
    }

    public static void saveMassStorageId(Context context, int value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PreferencesUtils.saveInt(preferences, MASS_STORAGE_ID, value);
    }

    public static int getMassStorageId(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Integer.MAX_VALUE is returned when no id was ever saved, so callers detect that case by
        // comparing against it rather than against zero or -1.
        return preferences.getInt(MASS_STORAGE_ID, Integer.MAX_VALUE);
    }
}
