/*
 * Keeps a persistent record of the last connected drone and its remote controller by copying
 * selected fields from device-controller notification bundles into one private preferences file.
 * The two notification handlers read the cumulative state in commandDict and, for each
 * notification they handle, write the matching values through the typed setValue overloads. The
 * public getters read those values back, with fixed defaults for keys never written. dataDict acts
 * as a filter: when it is null every block runs as a full refresh, otherwise only the blocks whose
 * notification key it contains run.
 */
package com.renrinix.freeflight3.informations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.controller.devicecontrollers.ARBundle;

public class LastConnectedDrone
{
    private static final String TAG = LastConnectedDrone.class.getSimpleName();
    /**
     * Name of the single preferences file behind every read and write here; changing it orphans
     * every value already stored under the old name.
     */
    private static final String SHARED_PREF_NAME = "ARInformationsSettingsLastConnectedDrone";
    /**
     * The key strings, not the constant names, identify the data on disk, so a constant can be
     * renamed freely but editing a string loses the values saved under it.
     */
    public static final String LAST_DRONE_DATA_LAST_LATITUDE_KEY = "LastDroneDataLastLatitudeKey";
    public static final String LAST_DRONE_DATA_LAST_LONGITUDE_KEY = "LastDroneDataLastLongitudeKey";
    public static final String LAST_SKY_DATA_LAST_LATITUDE_KEY = "LastSkyDataLastLatitudeKey";
    public static final String LAST_SKY_DATA_LAST_LONGITUDE_KEY = "LastSkyDataLastLongitudeKey";
    public static final String LAST_DRONE_DATA_LAST_IDS_MOTOR_KEY = "LastDroneDataLastIdsMotorKey";
    public static final String LAST_DRONE_DATA_LAST_ERROR_MOTOR_KEY = "LastDroneDataLastErrorMotorKey";
    public static final String LAST_DRONE_DATA_LAST_NUMBER_OF_FLIGHTS_KEY = "LastDroneDataLastNumberOfFlightsKey";
    public static final String LAST_DRONE_DATA_LAST_FLIGHT_TIMES_KEY = "LastDroneDataLastFlightTimesKey";
    public static final String LAST_DRONE_DATA_LAST_TOTAL_FLIGHTS_TIMES_KEY = "LastDroneDataLastTotalFlightsTimeKey";
    public static final String LAST_DRONE_DATA_GPS_FIRMWARE_VERSION_KEY = "LastDroneDataGPSFirmewareVersionKey";
    public static final String LAST_DRONE_DATA_MOTOR_SOFTWARE_VERSION_KEY = "LastDroneDataMotorSoftwareVersionKey";
    public static final String LAST_DRONE_DATA_PRODUCT_KEY = "LastDroneDataProductKey";
    public static final String LAST_DRONE_DATA_HARDWARE_VERSION_KEY = "LastDroneDataHardwareVersionKey";
    public static final String LAST_DRONE_DATA_SOFTWARE_VERSION_KEY = "LastDroneDataSoftwareVersionKey";
    public static final String LAST_DRONE_DATA_SERIAL_KEY = "LastDroneDataSerialKey";
    public static final String LAST_SKY_DATA_PRODUCT_KEY = "LastSkyDataProductKey";
    public static final String LAST_SKY_DATA_SOFTWARE_KEY = "LastSkyDataSoftwareKey";
    public static final String LAST_SKY_DATA_SERIAL_KEY = "LastSkyDataSerialKey";
    public static final String LAST_DRONE_DATA_WIFI_BAND_KEY = "LastDroneDataWifiBandKey";
    public static final String LAST_DRONE_DATA_WIFI_CHANNEL_KEY = "LastDroneDataWifiChannelKey";
    public static final String LAST_SKY_DATA_WIFI_BAND_KEY = "LastSkyDataWifiBandKey";
    public static final String LAST_SKY_DATA_WIFI_CHANNEL_KEY = "LastSkyDataWifiChannelKey";
    // Sentinel meaning "no GPS position available"
    public static final int DEFAULT_GPS_VALUE = 500;

    /**
     * Public so callers can store strings directly; commit writes synchronously, so the value has
     * reached storage before this returns.
     */
    public static void setValue(String key, String value)
    {
        // Every read and write needs ARApplication.getAppContext(), so these methods only work
        // once that returns a usable context.
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Flight counts and durations arrive as shorts; they resolve to this overload rather than the
     * float one because short widens to int, and int is more specific than float.
     */
    private static void setValue(String key, int value)
    {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Used only for coordinates, which arrive as doubles and are narrowed to float first, so
     * stored positions keep float precision only.
     */
    private static void setValue(String key, float value)
    {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * A key that was never written returns the empty string, which is what lets the result be
     * marked NonNull.
     */
    @NonNull
    public static String getStringValue(String key)
    {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Returns -1 for an absent key, so callers cannot tell a stored -1 from a missing value.
     */
    public static int getIntValue(String key)
    {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, -1);
    }

    /**
     * Lets the caller choose the fallback; reading a key stored as another type fails inside
     * SharedPreferences instead of returning it.
     */
    public static float getFloatValue(String key, float defaultValue)
    {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Same lookup with -1.0f as the fallback, matching getIntValue.
     */
    public static float getFloatValue(String key)
    {
        return getFloatValue(key, -1.0f);
    }

    /**
     * Handles drone notifications; a null commandDict makes every block a no-op, and the blocks
     * run in the order written, which decides the result where two blocks write the same keys.
     */
    public static void onNotificationDictionaryChanged(Bundle dataDict, ARBundle commandDict)
    {
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification")))
        {
            // getBundle returns null when this notification has not been received, so each block
            // checks before reading fields.
            Bundle productGPSVersionChanged = commandDict.getBundle("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification");
            if (productGPSVersionChanged != null)
            {
                String hardwareVersion = productGPSVersionChanged.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey");
                String softwareVersion = productGPSVersionChanged.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey");
                // Prefers the software string; when it is null or empty, the hardware string is
                // stored under the same key, so the key may hold either one.
                if (softwareVersion != null && !softwareVersion.isEmpty())
                {
                    setValue(LAST_DRONE_DATA_GPS_FIRMWARE_VERSION_KEY, softwareVersion);
                }
                else
                {
                    setValue(LAST_DRONE_DATA_GPS_FIRMWARE_VERSION_KEY, hardwareVersion);
                }
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")))
        {
            // Only store the position once the drone has a GPS fix
            boolean isFixed = false;
            // The fix state comes from its own bundle in commandDict even when only the position
            // was flagged, so it reflects the latest fix notification received; a missing bundle
            // leaves isFixed false.
            Bundle gpsFixStateChanged = commandDict.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
            if (gpsFixStateChanged != null)
            {
                // Only a byte equal to 1 counts as fixed; the default 0 applies when the key is
                // absent.
                isFixed = gpsFixStateChanged.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1;
            }
            if (isFixed)
            {
                Bundle gpsPositionChanged = commandDict.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
                if (gpsPositionChanged != null)
                {
                    // A missing key yields DEFAULT_GPS_VALUE, which casts to exactly 500.0f, so
                    // the exact float comparison below detects it; for example, a bundle holding
                    // only a latitude stores nothing.
                    float gpsPositionLatitude = (float) gpsPositionChanged.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                    float gpsPositionLongitude = (float) gpsPositionChanged.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                    // Both coordinates must differ from the sentinel; if either matches it,
                    // neither is written, so the stored pair always comes from the same reading.
                    if (gpsPositionLatitude != DEFAULT_GPS_VALUE && gpsPositionLongitude != DEFAULT_GPS_VALUE)
                    {
                        setValue(LAST_DRONE_DATA_LAST_LATITUDE_KEY, gpsPositionLatitude);
                        setValue(LAST_DRONE_DATA_LAST_LONGITUDE_KEY, gpsPositionLongitude);
                    }
                }
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification")))
        {
            Bundle motorErrorStateChanged = commandDict.getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification");
            if (motorErrorStateChanged != null)
            {
                // The byte is masked to 0..255 so its high bit is not sign-extended: a raw byte of
                // -127 (0x81) is stored as 129.
                int motors = (int) motorErrorStateChanged.getByte("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorIdsKey") & 0xFF;
                // The raw int is converted to the enum and back through getValue before it is
                // stored as an int.
                ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error = ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM.getFromValue(motorErrorStateChanged.getInt("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorErrorKey"));
                setValue(LAST_DRONE_DATA_LAST_IDS_MOTOR_KEY, motors);
                setValue(LAST_DRONE_DATA_LAST_ERROR_MOTOR_KEY, error.getValue());
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification")))
        {
            Bundle motorFlightStatusChanged = commandDict.getBundle("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification");
            if (motorFlightStatusChanged != null)
            {
                // A missing key reads as 0; the shorts are widened to int when stored, and the
                // total duration is already an int.
                short nbFligths = motorFlightStatusChanged.getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationNbFlightsKey");
                short lastFlights = motorFlightStatusChanged.getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationLastFlightDurationKey");
                int totalFlights = motorFlightStatusChanged.getInt("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationTotalFlightDurationKey");
                setValue(LAST_DRONE_DATA_LAST_NUMBER_OF_FLIGHTS_KEY, nbFligths);
                setValue(LAST_DRONE_DATA_LAST_FLIGHT_TIMES_KEY, lastFlights);
                setValue(LAST_DRONE_DATA_LAST_TOTAL_FLIGHTS_TIMES_KEY, totalFlights);
                Log.d(TAG, "Flight infos  nbFligths = " + nbFligths + " lastFlights = " + lastFlights + " totalFlights=" + totalFlights);
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification")))
        {
            Bundle motorSoftwareVersionChanged = commandDict.getBundle("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification");
            if (motorSoftwareVersionChanged != null)
            {
                String version = motorSoftwareVersionChanged.getString("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotificationVersionKey");
                // An absent or empty version is replaced by "-", so this key never holds an empty
                // value, unlike the GPS version key above.
                if (version == null || version.isEmpty())
                {
                    version = "-";
                }
                setValue(LAST_DRONE_DATA_MOTOR_SOFTWARE_VERSION_KEY, version);
                Log.d(TAG, "Motor software version = " + version);
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification")))
        {
            Bundle wifiSelectionChanged = commandDict.getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification");
            if (wifiSelectionChanged != null)
            {
                // The band is stored as the raw int from the bundle, without converting it to an
                // enum.
                int wifiBandInt = wifiSelectionChanged.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                byte wifiChannelByte = wifiSelectionChanged.getByte("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
                // Masked like the motor ids, so a raw byte of -91 becomes channel 165.
                int wifiChannel = wifiChannelByte & 0xff;
                setValue(LAST_DRONE_DATA_WIFI_BAND_KEY, wifiBandInt);
                setValue(LAST_DRONE_DATA_WIFI_CHANNEL_KEY, wifiChannel);
            }
        }
        // Writes the same drone Wi-Fi keys as the block above; when dataDict is null and both
        // bundles are present, this later block's band and channel are the ones kept.
        if (commandDict != null && (dataDict == null || dataDict.containsKey("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification")))
        {
            Bundle wifiSelectionChanged = commandDict.getBundle("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification");
            if (wifiSelectionChanged != null)
            {
                int wifiBandInt = wifiSelectionChanged.getInt("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                byte wifiChannelByte = wifiSelectionChanged.getByte("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
                int wifiChannel = wifiChannelByte & 0xff;
                setValue(LAST_DRONE_DATA_WIFI_BAND_KEY, wifiBandInt);
                setValue(LAST_DRONE_DATA_WIFI_CHANNEL_KEY, wifiChannel);
            }
        }
        // Hardware and software strings are stored as received, without the empty-value fallbacks
        // used in the version blocks above.
        if (commandDict != null && (dataDict == null || dataDict.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification")))
        {
            Bundle productVersionNotification = commandDict.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
            if (productVersionNotification != null)
            {
                String hardware = productVersionNotification.getString("DeviceControllerSettingsStateProductVersionChangedNotificationHardwareKey");
                String software = productVersionNotification.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                setValue(LAST_DRONE_DATA_HARDWARE_VERSION_KEY, hardware);
                setValue(LAST_DRONE_DATA_SOFTWARE_VERSION_KEY, software);
            }
        }
        // Runs on either serial notification, so the serial is refreshed when either half is
        // flagged or dataDict is null.
        if (commandDict != null && (dataDict == null || dataDict.containsKey("DeviceControllerSettingsStateProductSerialLowChangedNotification") || dataDict.containsKey("DeviceControllerSettingsStateProductSerialHighChangedNotification")))
        {
            Bundle productSerialLowNotification = commandDict.getBundle("DeviceControllerSettingsStateProductSerialLowChangedNotification");
            Bundle productSerialHighNotification = commandDict.getBundle("DeviceControllerSettingsStateProductSerialHighChangedNotification");
            // Both halves must already be in commandDict; until the second half arrives nothing is
            // written, so a lone half is never stored.
            if (productSerialLowNotification != null && productSerialHighNotification != null)
            {
                String serialLow = productSerialLowNotification.getString("DeviceControllerSettingsStateProductSerialLowChangedNotificationLowKey");
                String serialHigh = productSerialHighNotification.getString("DeviceControllerSettingsStateProductSerialHighChangedNotificationHighKey");
                // The high half comes first: a high of "AB" and a low of "12" are stored as
                // "AB12".
                String serial = serialHigh + serialLow;
                setValue(LAST_DRONE_DATA_SERIAL_KEY, serial);
            }
        }
    }

    /**
     * Applies the same dataDict filtering to remote controller notifications and writes only the
     * LAST_SKY keys, so drone values are left untouched.
     */
    public static void onSkyControllerNotificationDictionaryChanged(Bundle dataDict, ARBundle commandDict)
    {
        if (commandDict != null && (dataDict == null || dataDict.containsKey("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification")))
        {
            Bundle productSerialChangedNotification = commandDict.getBundle("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification");
            if (productSerialChangedNotification != null)
            {
                String serialNumber = productSerialChangedNotification.getString("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey");
                // The controller sends its serial in one field, so it is stored directly with no
                // concatenation.
                setValue(LAST_SKY_DATA_SERIAL_KEY, serialNumber);
            }
        }
        if (commandDict != null && (dataDict == null || dataDict.containsKey("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification")))
        {
            Bundle wifiSelectionChanged = commandDict.getBundle("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification");
            if (wifiSelectionChanged != null)
            {
                int wifiBandInt = wifiSelectionChanged.getInt("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationBandKey");
                byte wifiChannelByte = wifiSelectionChanged.getByte("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationChannelKey");
                int wifiChannel = wifiChannelByte & 0xff;
                // Stored under the controller's own Wi-Fi keys, with the channel masked to 0..255
                // as in the drone blocks.
                setValue(LAST_SKY_DATA_WIFI_BAND_KEY, wifiBandInt);
                setValue(LAST_SKY_DATA_WIFI_CHANNEL_KEY, wifiChannel);
            }
        }
        // Unlike the drone position block, no fix state is checked; only the sentinel test filters
        // out missing coordinates.
        if (commandDict != null && (dataDict == null || dataDict.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification")))
        {
            Bundle gpsPositionChanged = commandDict.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification");
            if (gpsPositionChanged != null)
            {
                float gpsPositionLatitude = (float) gpsPositionChanged.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                float gpsPositionLongitude = (float) gpsPositionChanged.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                if (gpsPositionLatitude != DEFAULT_GPS_VALUE && gpsPositionLongitude != DEFAULT_GPS_VALUE)
                {
                    setValue(LAST_SKY_DATA_LAST_LATITUDE_KEY, gpsPositionLatitude);
                    setValue(LAST_SKY_DATA_LAST_LONGITUDE_KEY, gpsPositionLongitude);
                }
            }
        }
    }
}
