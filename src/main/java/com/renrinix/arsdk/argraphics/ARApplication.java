/*
 * Application subclass that builds a process-wide bitmap memory cache at startup. It also loads
 * two asset lists of device names, one per network type, which decide whether reverse landscape
 * orientation is forced on the current device. All of this state is static, so the static helpers
 * rely on onCreate having run. A shared Bundle holds internet reachability flags, all false
 * initially, and callers receive copies of it.
 */
package com.renrinix.arsdk.argraphics;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ARApplication extends ApplicationExt {

    /**
     * MAX has no device list, so checkForceReverseRotation returns false for it.
     */
    public enum NETWORK_TYPE
    {
        WIFI,
        BLE,
        MAX
    }

    private static final String TAG = "ARApplication";

    public static final String IsInternet3GReachableIntentKey = "IsInternet3GReachableIntentKey";
    public static final String IsInternetWifiReachableIntentKey = "IsInternetWifiReachableIntentKey";
    public static final String IsInternetReachableIntentKey = "IsInternetReachableIntentKey";
    protected static final Bundle networkStatus = new Bundle();
    static {
        networkStatus.putBoolean(IsInternet3GReachableIntentKey, false);
        networkStatus.putBoolean(IsInternetWifiReachableIntentKey, false);
        networkStatus.putBoolean(IsInternetReachableIntentKey, false);
    }

    private static LruCache<String, Bitmap> mMemoryCache;

    private static ArrayList<String> antennaSpecificReverseLandscapeOrientationWIFI = null;
    private static ArrayList<String> antennaSpecificReverseLandscapeOrientationBLE = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Sizes are in kilobytes: with a 256 MB heap limit, maxMemory is 262144 KB and the cache
        // holds up to 32768 KB of bitmaps, one eighth of the heap.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);

        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Measures each entry in KB to match the unit of the cache capacity.
                return bitmap.getByteCount()/1024;
            }
        };

        antennaSpecificReverseLandscapeOrientationWIFI = updateAntennaSpecificList("orientation_specific_devices_WIFI.txt");
        antennaSpecificReverseLandscapeOrientationBLE = updateAntennaSpecificList("orientation_specific_devices_BLE.txt");
    }

    /**
     * Keeps the first bitmap stored for a key; a later call with the same key does not replace it.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Reads one device name per line; a missing or unreadable asset is logged and yields the lines
     * read so far, possibly none.
     */
    private ArrayList<String> updateAntennaSpecificList(String filepath){
        ArrayList<String> specificAntennaList = new ArrayList<String>();

        try {
            InputStream is = getAssets().open(filepath);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            String device;
            while (line != null) {
                device = line.replaceAll("\n", "");
                specificAntennaList.add(device);
                line = reader.readLine();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return  specificAntennaList;
    }

    /**
     * Compares Build.DEVICE case-insensitively with each entry in the list for the given type;
     * returns false on no match, for MAX, or when the lists were never loaded.
     */
    public static boolean checkForceReverseRotation (NETWORK_TYPE type){
        List<String> listToProcess = null;


        if (type == NETWORK_TYPE.WIFI) {
            listToProcess = antennaSpecificReverseLandscapeOrientationWIFI;
        } else if (type ==  NETWORK_TYPE.BLE) {
            listToProcess = antennaSpecificReverseLandscapeOrientationBLE;
        }

        boolean shouldForceReverseOrientation = false;

        if(listToProcess != null)
        {
            for (String dev : listToProcess)
            {
                if (dev.equalsIgnoreCase(Build.DEVICE))
                {
                    shouldForceReverseOrientation = true;
                    break;
                }
            }

            if(shouldForceReverseOrientation)
            {
                Log.d(TAG, type + ": Force reverse landscape orientation for device:"+ Build.DEVICE);
            }
            else
            {
                Log.d(TAG, type + ": No need to force reverse landscape:"+ Build.DEVICE);
            }
        }
        else
        {
            Log.e(TAG, "checkForceReverseRotation : listToProcess is null");
        }

        return  shouldForceReverseOrientation;
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * Copies while holding the Bundle's lock, so callers get a snapshot they can read or change
     * without touching the shared flags.
     */
    public static Bundle getNetworkStatus()
    {
        Bundle copy;
        synchronized (networkStatus) {
             copy = new Bundle(networkStatus);
        }

       return copy;

    }
}
