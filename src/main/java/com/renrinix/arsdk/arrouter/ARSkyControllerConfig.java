/*
 * Keeps the SkyController's settings in static fields guarded by the class lock; the private
 * constructor leaves only static use. Each access point setter checks its band and channel against
 * the list that getWifiAuthChannelList builds from the current country. When the check fails it
 * falls back to an allowed pair, then passes the caller's timing to apply, which logs and clears
 * the pending mark for NOW or sets it for DELAYED.
 */
package com.renrinix.arsdk.arrouter;

import android.os.Build;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SkyController's own configuration: its product data, its Wi-Fi access point (SSID, band,
 * channel, country) and the channels allowed in that country. The values are kept for the
 * process; the system applies the access point settings when asked (NOW) or at its next start
 * (DELAYED).
 */
public class ARSkyControllerConfig
{
    private static final String TAG = ARSkyControllerConfig.class.getSimpleName();

    /** When a changed access point setting takes effect. */
    public enum WifiSettingsApplication
    {
        /** Only stored; a later call applies it. */
        NONE,
        /** The access point restarts with it now. */
        NOW,
        /** Taken at the next start of the access point. */
        DELAYED
    }

    /** One channel the access point may use, with where it may be used. */
    public static class WifiAuthChannel
    {
        public final ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM mBand;
        /**
         * Held as a byte, so channels above 127 wrap negative: 149 is stored as -107, and every
         * reader masks it with 0xff to get 149 back.
         */
        public final byte mChannel;
        /** Bit 1: allowed indoor; bit 0: allowed outdoor. */
        public final byte mInOrOut;

        public WifiAuthChannel(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, int channel, int inOrOut)
        {
            mBand = band;
            mChannel = (byte) channel;
            mInOrOut = (byte) inOrOut;
        }

        @Override
        public String toString()
        {
            return mBand + " " + (mChannel & 0xff) + " " + mInOrOut;
        }
    }

    /** Band value of 2.4 GHz, as the Wi-Fi selection commands carry it. */
    public static final int BAND_2_4GHZ = 0;
    public static final int BAND_5GHZ = 1;
    /** Band and channel that "reset" (-1) and "fallback" (-2) stand for. */
    private static final int DEFAULT_BAND = BAND_2_4GHZ;
    private static final int DEFAULT_CHANNEL = 6;
    /**
     * Channels 1 and 6 of 2.4 GHz are in every country's list, so the -1 and -2 pairs are always
     * authorized.
     */
    private static final int FALLBACK_CHANNEL = 1;

    /** HDMI switch state of the system: 1 while a screen is plugged. */
    private static final String HDMI_STATE_FILE = "/sys/class/switch/hdmi/state";

    /** SkyController variant: 1 first version (Bebop), 2 second version (Bebop 2). */
    private static int type = 1;
    /**
     * Built at class load from the last four characters of the serial; it is only a default until
     * setAPSSID replaces it.
     */
    private static String apSSID = "SkyController_" + serialSuffix();
    private static int apBand = DEFAULT_BAND;
    private static int apChannel = DEFAULT_CHANNEL;
    private static String country = "US";
    private static boolean autoRestart;
    private static WifiSettingsApplication pendingApplication = WifiSettingsApplication.NONE;

    private ARSkyControllerConfig()
    {
    }

    /**
     * Example: a serial "ABCDEF12" gives "EF12"; a serial of four characters or fewer is used
     * whole, and an empty one leaves the SSID as the bare prefix.
     */
    private static String serialSuffix()
    {
        String serial = getProductID();
        return (serial.length() > 4) ? serial.substring(serial.length() - 4) : serial;
    }

    /**
     * Reads only the first line of the HDMI state file; a missing or unreadable file, an empty
     * file or any value other than 1 all mean no screen.
     */
    public static boolean hasScreen()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(HDMI_STATE_FILE)))
        {
            String line = reader.readLine();
            return (line != null) && line.trim().equals("1");
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static synchronized int getType()
    {
        return type;
    }

    public static synchronized void setType(int newType)
    {
        type = newType;
    }

    public static String getProductID()
    {
        return (Build.SERIAL != null) ? Build.SERIAL : "";
    }

    public static String getSoftwareVersion()
    {
        return Build.VERSION.INCREMENTAL;
    }

    public static synchronized String getAPSSID()
    {
        return apSSID;
    }

    /**
     * A null or empty SSID is ignored without touching the pending state; any other value is
     * stored and always marked DELAYED, as this setter takes no timing argument.
     */
    public static synchronized void setAPSSID(String ssid)
    {
        if ((ssid != null) && !ssid.isEmpty())
        {
            apSSID = ssid;
            apply(WifiSettingsApplication.DELAYED);
        }
    }

    public static synchronized int getWifiAPBand()
    {
        return apBand;
    }

    /**
     * @param band BAND_2_4GHZ, BAND_5GHZ, -1 for the default band or -2 for the fallback band
     */
    public static synchronized void setWifiAPBand(int band, WifiSettingsApplication application)
    {
        // Any value other than the two band constants, -1 and -2 included, becomes DEFAULT_BAND,
        // so the fallback band here is also 2.4 GHz.
        apBand = ((band == BAND_2_4GHZ) || (band == BAND_5GHZ)) ? band : DEFAULT_BAND;
        // When the current channel is not allowed on the new band, the first channel of that band
        // in list order is taken: from channel 6 to band 1 gives 36, and from 149 to band 0 gives
        // 1.
        if (!isAuthorized(apBand, apChannel))
        {
            for (WifiAuthChannel c : getWifiAuthChannelList())
            {
                // Compares the enum's value with the int band, so BAND_2_4GHZ and BAND_5GHZ must
                // equal the enum values of the two bands.
                if (c.mBand.getValue() == apBand)
                {
                    apChannel = c.mChannel & 0xff;
                    break;
                }
            }
        }
        apply(application);
    }

    public static synchronized int getWifiAPChannel()
    {
        return apChannel;
    }

    /**
     * @param channel a channel of the current band, -1 for the default channel or -2 for the
     *                fallback channel
     */
    public static synchronized void setWifiAPChannel(int channel, WifiSettingsApplication application)
    {
        if (channel == -1)
        {
            apBand = DEFAULT_BAND;
            apChannel = DEFAULT_CHANNEL;
        }
        else if (channel == -2)
        {
            apBand = BAND_2_4GHZ;
            apChannel = FALLBACK_CHANNEL;
        }
        else if (isAuthorized(apBand, channel))
        {
            apChannel = channel;
        }
        else
        {
            // A rejected channel keeps the old one, yet apply below still runs, so NOW still logs
            // and DELAYED still marks the unchanged settings pending.
            ARSALPrint.w(TAG, "channel " + channel + " not allowed in " + country + ", kept " + apChannel);
        }
        apply(application);
    }

    public static synchronized String getWifiCountry()
    {
        return country;
    }

    public static synchronized void setWifiCountry(String countryCode, WifiSettingsApplication application)
    {
        // A null code, or one not two characters long, is dropped silently and apply is not
        // called; case is normalized, so "fr" is stored as "FR".
        if ((countryCode != null) && (countryCode.length() == 2))
        {
            country = countryCode.toUpperCase();
            // A country whose list lacks the current pair resets to 2.4 GHz channel 6: going from
            // "FR" on channel 13 to "US", whose 2.4 GHz list stops at 11, takes this path.
            if (!isAuthorized(apBand, apChannel))
            {
                apBand = DEFAULT_BAND;
                apChannel = DEFAULT_CHANNEL;
            }
            apply(application);
        }
    }

    public static synchronized void setAutoRestart(boolean restart)
    {
        autoRestart = restart;
    }

    public static synchronized boolean isAutoRestart()
    {
        return autoRestart;
    }

    /** The settings waiting for the access point to take them (NONE when none wait). */
    public static synchronized WifiSettingsApplication getPendingApplication()
    {
        return pendingApplication;
    }

    /**
     * The channels allowed in the current country: 2.4 GHz channels 1 to 11 (to 13 outside
     * America), 5 GHz 36 to 48 indoor only, and 149 to 165 indoor and outdoor where allowed (US,
     * Canada).
     */
    public static synchronized ArrayList<WifiAuthChannel> getWifiAuthChannelList()
    {
        // Built afresh on every call from the current country; mInOrOut 3 sets both bits, and 2
        // only the indoor one.
        ArrayList<WifiAuthChannel> list = new ArrayList<>();
        boolean america = Arrays.asList("US", "CA", "MX").contains(country);
        // In "US", "CA" or "MX" the list holds 11 + 4 + 5 = 20 channels; elsewhere it holds 13 + 4
        // = 17.
        for (int channel = 1; channel <= (america ? 11 : 13); channel++)
        {
            list.add(new WifiAuthChannel(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_2_4GHZ, channel, 3));
        }
        for (int channel = 36; channel <= 48; channel += 4)
        {
            list.add(new WifiAuthChannel(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_5GHZ, channel, 2));
        }
        if (america)
        {
            for (int channel = 149; channel <= 165; channel += 4)
            {
                list.add(new WifiAuthChannel(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_5GHZ, channel, 3));
            }
        }
        return list;
    }

    private static boolean isAuthorized(int band, int channel)
    {
        // Rebuilds the list for each check; the nested synchronized call reenters the class lock
        // that its callers already hold.
        List<WifiAuthChannel> list = getWifiAuthChannelList();
        for (WifiAuthChannel c : list)
        {
            if ((c.mBand.getValue() == band) && ((c.mChannel & 0xff) == channel))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized itself, because every caller already holds the class lock. NONE falls
     * through both branches and leaves pendingApplication as it was.
     */
    private static void apply(WifiSettingsApplication application)
    {
        if (application == WifiSettingsApplication.NOW)
        {
            pendingApplication = WifiSettingsApplication.NONE;
            ARSALPrint.i(TAG, "access point " + apSSID + " on band " + apBand + " channel " + apChannel + " (" + country + ")");
        }
        else if (application == WifiSettingsApplication.DELAYED)
        {
            pendingApplication = WifiSettingsApplication.DELAYED;
        }
    }
}
