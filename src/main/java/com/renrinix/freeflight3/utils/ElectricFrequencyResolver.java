/*
 * Keeps a last location and a country code in one private preferences file and derives the mains
 * frequency from them. The country comes from the saved code, or else from the mobile network's
 * country. The answer is 60 Hz for the listed countries and 50 Hz for all others, except Japan,
 * where it depends on the saved longitude. Coordinates are stored as strings, since
 * SharedPreferences has no double type.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Frequency of the mains power where the user is, which the drone's camera needs to avoid
 * flickering under artificial light. The last location is saved here; {@link
 * ElectricFrequencyResolverService} turns it into a country code.
 */
public class ElectricFrequencyResolver {

    private static final String PREFS_NAME = "electric_frequency";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    /**
     * saveCountryCode stores codes in upper case, matching the upper-case entries of the 60 Hz
     * set.
     */
    private static final String KEY_COUNTRY_CODE = "country_code";

    /** Countries whose mains run at 60 Hz; the others run at 50 Hz. */
    private static final Set<String> SIXTY_HERTZ_COUNTRIES = new HashSet<>(Arrays.asList(
            "AG", "AI", "AS", "AW", "BM", "BR", "BS", "BZ", "CA", "CO", "CR", "CU", "DO", "EC",
            "FM", "GT", "GU", "HN", "HT", "KN", "KR", "KY", "LR", "MH", "MP", "MS", "MX", "NI",
            "PA", "PE", "PH", "PR", "PW", "SA", "SR", "SV", "TC", "TT", "TW", "US", "VE", "VG", "VI"));

    /** Japan runs at 50 Hz east of this longitude and at 60 Hz west of it. */
    private static final double JAPAN_FREQUENCY_BORDER_LONGITUDE = 138.5;

    /**
     * Both coordinates are written in one edit; apply saves in the background, but later reads in
     * this process already see the new values.
     */
    public static void saveLocation(Context context, Location location) {
        getPreferences(context).edit()
                .putString(KEY_LATITUDE, Double.toString(location.getLatitude()))
                .putString(KEY_LONGITUDE, Double.toString(location.getLongitude()))
                .apply();
    }

    /**
     * @return the last saved location, or null when none was saved
     */
    @Nullable
    static Location getSavedLocation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String latitude = prefs.getString(KEY_LATITUDE, null);
        String longitude = prefs.getString(KEY_LONGITUDE, null);
        Location location = null;
        if ((latitude != null) && (longitude != null)) {
            location = new Location("saved");
            // Values written by saveLocation come from Double.toString, which parses back to
            // exactly the same double.
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
        }
        return location;
    }

    static void saveCountryCode(Context context, String countryCode) {
        getPreferences(context).edit().putString(KEY_COUNTRY_CODE, countryCode.toUpperCase(Locale.US)).apply();
    }

    /**
     * @return the country of the last resolved location, else the country of the mobile network,
     *         or null when neither is known
     */
    @Nullable
    public static String getCountryCode(Context context) {
        String code = null;
        if (context != null) {
            code = getPreferences(context).getString(KEY_COUNTRY_CODE, null);
            // A saved country always wins. The mobile network's country is used only when none is
            // saved, and an empty or missing network value gives null.
            if (code == null) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String networkCountry = (telephony != null) ? telephony.getNetworkCountryIso() : null;
                code = TextUtils.isEmpty(networkCountry) ? null : networkCountry.toUpperCase(Locale.US);
            }
        }
        return code;
    }

    /**
     * @return 50 or 60 Hz for the user's country, or the unknown value without a country
     */
    public static ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM getElectricFrequency(Context context) {
        String code = getCountryCode(context);
        boolean sixtyHertz;
        if (code == null) {
            return ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_UNKNOWN_ENUM_VALUE;
        } else if ("JP".equals(code)) {
            Location location = getSavedLocation(context);
            // Without a saved location, Japan counts as 50 Hz. A longitude of 135.5 is below 138.5
            // and gives 60 Hz, while 139.7 gives 50 Hz.
            sixtyHertz = (location != null) && (location.getLongitude() < JAPAN_FREQUENCY_BORDER_LONGITUDE);
        } else {
            // Any code not in the set, including a malformed one, gives 50 Hz.
            sixtyHertz = SIXTY_HERTZ_COUNTRIES.contains(code);
        }
        return sixtyHertz ? ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_SIXTYHERTZ
                : ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_FIFTYHERTZ;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
