/*
 * Loads seven stream values from a private preferences file when built, with 1000 and 128 as the
 * ARStream defaults and -1 or null marking an ARStream2 value the drone never sent. updateFrom
 * merges a drone's connection JSON into them. Only when something differs does it replace all
 * seven in memory and write them back in one edit; the getters return what is held in memory. The
 * same constants name each JSON field and its preference key.
 */
package com.renrinix.arsdk.arrouter;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;

import org.json.JSONObject;

/**
 * The video stream parameters the drone gave the router at its last connection (ARStream fragment
 * size and count, and the ARStream2 ones when it streams with ARStream2), which the router passes
 * on to the tablet. They are kept in the app's preferences so a tablet that connects before the
 * drone gets the last known ones.
 */
public class DiscoveryConfig
{
    private static final String PREFERENCES = "ARRouterDiscoveryConfig";

    private static final int DEFAULT_FRAGMENT_SIZE = 1000;
    private static final int DEFAULT_FRAGMENT_NUMBER = 128;

    private final SharedPreferences preferences;

    private int arStreamFragmentSize;
    private int arStreamMaxFragmentNb;
    private int arStream2MaxPacketSize;
    private int arStream2MaxLatency;
    private int arStream2MaxNetworkLatency;
    private int arStream2Bitrate;
    /**
     * Null when never received, and compared null-safely in updateFrom.
     */
    private String arStream2ParamSet;

    public DiscoveryConfig(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        arStreamFragmentSize = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY, DEFAULT_FRAGMENT_SIZE);
        arStreamMaxFragmentNb = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY, DEFAULT_FRAGMENT_NUMBER);
        // -1 here and in the next three reads marks an ARStream2 value never received;
        // hasARStream2Info relies on it for the packet size.
        arStream2MaxPacketSize = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY, -1);
        arStream2MaxLatency = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY, -1);
        arStream2MaxNetworkLatency = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY, -1);
        arStream2Bitrate = preferences.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY, -1);
        arStream2ParamSet = preferences.getString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY, null);
    }

    /**
     * Takes the stream parameters the drone sent; a key it did not send keeps its value.
     *
     * @return true when a parameter changed, so the tablet must reconnect to get it
     */
    public synchronized boolean updateFrom(JSONObject json)
    {
        // Each current value doubles as the optInt fallback, so a key the JSON lacks compares
        // equal and cannot set changed by itself.
        int fragmentSize = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY, arStreamFragmentSize);
        int fragmentNb = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY, arStreamMaxFragmentNb);
        int packetSize = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY, arStream2MaxPacketSize);
        int latency = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY, arStream2MaxLatency);
        int networkLatency = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY, arStream2MaxNetworkLatency);
        int bitrate = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY, arStream2Bitrate);
        // With a null current value and no key in the JSON, the null fallback comes back, so an
        // absent parameter set stays null.
        String paramSet = json.optString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY, arStream2ParamSet);

        // Example: with a held fragment size of 1000 and a JSON carrying only a fragment size of
        // 1500, only the first test differs, changed is true, and all seven values are stored, six
        // of them unchanged.
        boolean changed = (fragmentSize != arStreamFragmentSize) || (fragmentNb != arStreamMaxFragmentNb)
                || (packetSize != arStream2MaxPacketSize) || (latency != arStream2MaxLatency)
                || (networkLatency != arStream2MaxNetworkLatency) || (bitrate != arStream2Bitrate)
                || ((paramSet == null) ? (arStream2ParamSet != null) : !paramSet.equals(arStream2ParamSet));
        if (changed)
        {
            arStreamFragmentSize = fragmentSize;
            arStreamMaxFragmentNb = fragmentNb;
            arStream2MaxPacketSize = packetSize;
            arStream2MaxLatency = latency;
            arStream2MaxNetworkLatency = networkLatency;
            arStream2Bitrate = bitrate;
            arStream2ParamSet = paramSet;
            // All seven keys go into one editor, so the stored values always form one set; apply()
            // writes to disk asynchronously while the in-memory preferences update at once.
            preferences.edit()
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY, fragmentSize)
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY, fragmentNb)
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY, packetSize)
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY, latency)
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY, networkLatency)
                    .putInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY, bitrate)
                    .putString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY, paramSet)
                    .apply();
        }
        // With nothing changed, neither the fields nor the preferences are touched, and the caller
        // gets false.
        return changed;
    }

    /**
     * Each getter locks on its own, so reading several in turn can straddle an updateFrom and mix
     * old and new values; holding the instance lock around the reads gives one consistent set.
     */
    public synchronized int getARStreamFragmentSize()
    {
        return arStreamFragmentSize;
    }

    public synchronized int getARStreamMaxFragmentNb()
    {
        return arStreamMaxFragmentNb;
    }

    /** True when the drone streams with ARStream2 (it gave its packet size). */
    public synchronized boolean hasARStream2Info()
    {
        // Only the packet size is tested, so when this is true the other ARStream2 getters may
        // still return -1, or null for the parameter set.
        return arStream2MaxPacketSize != -1;
    }

    public synchronized int getARStream2MaxPacketSize()
    {
        return arStream2MaxPacketSize;
    }

    public synchronized int getARStream2MaxLatency()
    {
        return arStream2MaxLatency;
    }

    public synchronized int getARStream2MaxNetworkLatency()
    {
        return arStream2MaxNetworkLatency;
    }

    public synchronized int getARStream2Bitrate()
    {
        return arStream2Bitrate;
    }

    public synchronized String getARStream2ParamSet()
    {
        return arStream2ParamSet;
    }
}
