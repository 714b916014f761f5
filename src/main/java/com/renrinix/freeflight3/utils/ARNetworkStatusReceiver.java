/*
 * Reacts to system connectivity changes by starting ARNetworkStatusIntentService, which runs the
 * actual check and broadcasts the result under the action and extra keys declared here.
 * requestInternetNotification starts the service unless it is already running or the device is a
 * Skycontroller. The static helpers read the active network from ConnectivityManager, and the
 * service calls them to fill its broadcast.
 */
package com.renrinix.freeflight3.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;

public class ARNetworkStatusReceiver extends BroadcastReceiver {

    /**
     * Action of the local broadcast that ARNetworkStatusIntentService sends; the four keys below
     * name its boolean extras.
     */
    public static final String ARNETWORKSTATUS_NOTIFICATION_STATUS_CHANGED = "com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey";
    public static final String IsPreviousInternetReachableIntentKey = "IsPreviousInternetReachableIntentKey";
    public static final String IsInternet3GReachableIntentKey = "IsInternet3GReachableIntentKey";
    public static final String IsInternetWifiReachableIntentKey = "IsInternetWifiReachableIntentKey";
    public static final String IsInternetReachableIntentKey = "IsInternetReachableIntentKey";

    private static final String TAG = ARNetworkStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.e("mdns", "connection status changed");
            requestInternetNotification();
        }
    }

    /**
     * Can also be called directly to ask for a fresh check. While a run is in progress no second
     * one is started, and listeners receive the broadcast of the pending run instead.
     */
    public static void requestInternetNotification() {
        //Just start the service if it is not already running
        if (!ARNetworkStatusReceiver.isMyServiceRunning() && !DeviceUtils.isSkycontroller()) {
            Intent myIntent = new Intent(ARApplication.getAppContext(), ARNetworkStatusIntentService.class);
            ARApplication.getAppContext().startService(myIntent);
            Log.d(TAG, "requestInternetNotification : starting ARNetworkStatusIntentService");
            ARReceiver.enableReceiver(ARApplication.getAppContext(), ARNetworkStatusReceiver.class);
        } else {
            Log.d(TAG, "requestInternetNotification : already running, just wait...");
        }
    }

    /**
     * Matches running services by class name; with no application context it reports that the
     * service is not running.
     */
    private static boolean isMyServiceRunning() {
        Context context = ARApplication.getAppContext();
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String intentServiceName = ARNetworkStatusIntentService.class.getName();
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (intentServiceName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the active network is connected or connecting and is of the given type, so at
     * most one of the 3G and Wi-Fi checks holds at a time.
     */
    private static boolean isConnectedWith(int networkConnectivityType) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) ARApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                if (networkInfo.getType() == networkConnectivityType) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInternet3GReachable() {
        return isConnectedWith(ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isInternetWifiReachable() {
        return isConnectedWith(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Any network type counts, and a connecting network counts too, which is why the service
     * confirms a Wi-Fi result with a socket connect.
     */
    public static boolean isInternetReachable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) ARApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }
}
