/*
 * Wraps the system WifiManager in one process-wide instance, and every method tolerates a missing
 * manager by returning false, null or an empty list. The first addWifiHelperListener registers a
 * broadcast receiver that turns scan and supplicant broadcasts into listener calls, reading the
 * scan list or current SSID back from the manager; only stop unregisters it. Saved networks are
 * matched by SSID with surrounding quotes stripped.
 */
package com.renrinix.arsdk.arrouter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's Wi-Fi as the SkyController pages and its router use it: on/off, scanning, the current
 * network, joining and forgetting networks. Listeners hear of new scan results, of the supplicant
 * reaching or leaving a network and of failed connections.
 */
public class ARWifiHelper
{
    private static final String TAG = ARWifiHelper.class.getSimpleName();

    /** RSSI (dBm) at and below which the signal level is 0, and at and above which it is full. */
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    public interface ARWifiHelperListener
    {
        void onWifiListChanged(List<ScanResult> wifiList);

        void onWifiChanged(String SSID, SupplicantState state);

        void onConnectionFailed(String SSID);
    }

    private static ARWifiHelper instance;

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Copy-on-write, so onReceive can loop over a snapshot while listeners are added or removed on
     * other threads, without a ConcurrentModificationException.
     */
    private final List<ARWifiHelperListener> listeners = new CopyOnWriteArrayList<>();
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                List<ScanResult> list = getWifiList();
                for (ARWifiHelperListener listener : listeners)
                {
                    listener.onWifiListChanged(list);
                }
            }
            else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
            {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // The SSID comes from the current connection info, not the intent, so it may be
                // null while no network is joined.
                String ssid = getCurrentSSID();
                // When no error extra is present, the default -1 never equals
                // ERROR_AUTHENTICATING, so only authentication errors count as failures.
                boolean failed = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING;
                for (ARWifiHelperListener listener : listeners)
                {
                    // A failed broadcast reaches listeners only through onConnectionFailed;
                    // onWifiChanged is not called for it.
                    if (failed)
                    {
                        listener.onConnectionFailed(ssid);
                    }
                    else
                    {
                        listener.onWifiChanged(ssid, state);
                    }
                }
            }
        }
    };

    private ARWifiHelper(Context context)
    {
        // The application context outlives any activity passed in, so the singleton does not keep
        // that activity alive.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized ARWifiHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ARWifiHelper(context);
        }
        return instance;
    }

    public synchronized void addWifiHelperListener(ARWifiHelperListener listener)
    {
        // Null and repeated listeners are skipped, but the receiver is still registered on the
        // first call, even for a null listener.
        if ((listener != null) && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    public synchronized void removeWifiHelperListener(ARWifiHelperListener listener)
    {
        // The receiver stays registered even when the last listener leaves; only stop unregisters
        // it.
        listeners.remove(listener);
    }

    /** Stops listening to the system's Wi-Fi broadcasts. */
    public synchronized void stop()
    {
        listeners.clear();
        if (receiverRegistered)
        {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    public boolean isEnabled()
    {
        return (wifiManager != null) && wifiManager.isWifiEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        if (wifiManager != null)
        {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public boolean startScan()
    {
        return (wifiManager != null) && wifiManager.startScan();
    }

    public List<ScanResult> getWifiList()
    {
        // Never returns null: a missing manager or a null result gives a new empty list.
        List<ScanResult> list = (wifiManager != null) ? wifiManager.getScanResults() : null;
        return (list != null) ? list : new ArrayList<ScanResult>();
    }

    /** SSID of the network the host is on, without quotes, or null. */
    public String getCurrentSSID()
    {
        WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
        String ssid = (info != null) ? info.getSSID() : null;
        // Example: a reported SSID of Home wrapped in double quotes comes back as Home; the
        // unknown-SSID marker gives null, as a missing connection does.
        if ((ssid == null) || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("<unknown ssid>"))
        {
            return null;
        }
        return unquote(ssid);
    }

    public boolean isSavedNetwork(String ssid)
    {
        return findConfiguration(ssid) != null;
    }

    /**
     * Joins the network, creating its configuration when it is not saved yet; an empty passphrase
     * means an open network.
     */
    public boolean connectToNetwork(String bssid, String ssid, String passphrase)
    {
        if ((wifiManager == null) || (ssid == null))
        {
            return false;
        }
        // A saved configuration is reused as it is, so the bssid and passphrase passed here are
        // ignored for a known SSID.
        WifiConfiguration config = findConfiguration(ssid);
        int networkId;
        if (config != null)
        {
            networkId = config.networkId;
        }
        else
        {
            config = new WifiConfiguration();
            // SSID and passphrase are wrapped in double quotes, the form WifiConfiguration uses
            // for text values; findConfiguration strips them again to match.
            config.SSID = "\"" + ssid + "\"";
            config.BSSID = bssid;
            if ((passphrase == null) || passphrase.isEmpty())
            {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            else
            {
                config.preSharedKey = "\"" + passphrase + "\"";
            }
            networkId = wifiManager.addNetwork(config);
        }
        boolean done = (networkId != -1) && wifiManager.enableNetwork(networkId, true);
        if (!done)
        {
            ARSALPrint.w(TAG, "could not join " + ssid);
        }
        return done;
    }

    public boolean forgetNetwork(String ssid)
    {
        WifiConfiguration config = findConfiguration(ssid);
        // findConfiguration returns null when there is no manager, so removeNetwork is reached
        // only with a manager; the configuration is saved only after a removal succeeds.
        boolean done = (config != null) && wifiManager.removeNetwork(config.networkId);
        if (done)
        {
            wifiManager.saveConfiguration();
        }
        return done;
    }

    private WifiConfiguration findConfiguration(String ssid)
    {
        List<WifiConfiguration> configs = null;
        // A SecurityException leaves configs null, so the SSID reads as unsaved and
        // connectToNetwork would add a new configuration.
        try
        {
            configs = (wifiManager != null) ? wifiManager.getConfiguredNetworks() : null;
        }
        catch (SecurityException e)
        {
            ARSALPrint.w(TAG, "configured networks not readable: " + e.getMessage());
        }
        if ((configs != null) && (ssid != null))
        {
            for (WifiConfiguration config : configs)
            {
                if ((config.SSID != null) && ssid.equals(unquote(config.SSID)))
                {
                    return config;
                }
            }
        }
        return null;
    }

    private static String unquote(String ssid)
    {
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0), which would throw.
        if ((ssid.length() >= 2) && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** True when the network asks for a key (WEP, WPA, WPA2, WPA3 or EAP). */
    public static boolean isSecuredNetwork(ScanResult scanResult)
    {
        String caps = (scanResult.capabilities != null) ? scanResult.capabilities : "";
        // A plain substring search over the capabilities text: "[WPA2-PSK-CCMP][ESS]" contains PSK
        // and counts as secured, while "[ESS]" alone, or null capabilities, counts as open.
        return caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE");
    }

    /**
     * The signal level, from 0 to numLevels - 1, of an RSSI: 0 at -100 dBm and below, full at
     * -55 dBm and above, linear in between.
     */
    public static int calculateSignalLevel(int rssi, int numLevels)
    {
        if (rssi <= MIN_RSSI)
        {
            return 0;
        }
        if (rssi >= MAX_RSSI)
        {
            return numLevels - 1;
        }
        // The float cast keeps the fraction until the final truncation: with 5 levels, -80 dBm
        // gives 20 * 4 / 45, about 1.78, so 1, and -60 dBm gives about 3.56, so 3.
        return (int) ((float) (rssi - MIN_RSSI) * (numLevels - 1) / (MAX_RSSI - MIN_RSSI));
    }
}
