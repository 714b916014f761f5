/*
 * Checks internet reachability on the service's worker thread and publishes the result as an
 * in-process broadcast. It reads the connectivity flags from ARNetworkStatusReceiver. Only when
 * the active network is Wi-Fi, connected or connecting, does it confirm with a TCP connect to
 * CHECK_HOST, trying port 53 and then port 80. The broadcast carries both the previous and the new
 * reachability, and the new value is kept in a static field for the next run.
 */
package com.renrinix.freeflight3.utils;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ARNetworkStatusIntentService extends IntentService {

    private static final String TAG = ARNetworkStatusIntentService.class.getSimpleName();

    /**
     * Static, so it outlives each service instance for the life of the process; it stays false
     * until the first check, so the first broadcast always reports no previous internet.
     */
    private static boolean PREVIOUS_INTERNET_AVAILABLE = false;

    /** Host of the reachability check; the system property points it at another machine (README). */
    private static final String CHECK_HOST = System.getProperty("arnetworkstatus.check.host", "8.8.8.8");

    public ARNetworkStatusIntentService() {
        super("ARNetworkStatusIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent = new Intent(ARNetworkStatusReceiver.ARNETWORKSTATUS_NOTIFICATION_STATUS_CHANGED);

        boolean is3GReachable = ARNetworkStatusReceiver.isInternet3GReachable();
        boolean isInternetWifiReachable = ARNetworkStatusReceiver.isInternetWifiReachable();
        boolean isInternetReachableBool = ARNetworkStatusReceiver.isInternetReachable();

        // On mobile data or with no network, no socket is opened and the connectivity flag is sent
        // as it is.
        if (isInternetReachableBool && isInternetWifiReachable) {
            //Sometime we have to test more than port 53 and a ping is not enough
            isInternetReachableBool = canConnectTo(CHECK_HOST, 53);
            // Port 80 is tried only after port 53 fails, so an unreachable host can cost two
            // connect timeouts in a row.
            if (!isInternetReachableBool) {
                Log.d(TAG, "connection to Google DNS failed on port 53, try port 80");
                isInternetReachableBool = canConnectTo(CHECK_HOST, 80);
            }
        } else {
            Log.d(TAG, "No need to ping : isInternetReachable="
                    + isInternetReachableBool + ", isWifiReachable="
                    + isInternetWifiReachable + ", is3GReachable="
                    + is3GReachable);
        }

        // Read before the update below, so listeners can compare the old and new values and spot a
        // change.
        resultIntent.putExtra(ARNetworkStatusReceiver.IsPreviousInternetReachableIntentKey, PREVIOUS_INTERNET_AVAILABLE);
        resultIntent.putExtra(ARNetworkStatusReceiver.IsInternet3GReachableIntentKey, is3GReachable);
        resultIntent.putExtra(ARNetworkStatusReceiver.IsInternetWifiReachableIntentKey, isInternetWifiReachable);
        resultIntent.putExtra(ARNetworkStatusReceiver.IsInternetReachableIntentKey, isInternetReachableBool);
        PREVIOUS_INTERNET_AVAILABLE = isInternetReachableBool;
        // A local broadcast reaches only receivers registered with LocalBroadcastManager inside
        // this app process.
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).sendBroadcast(resultIntent);
    }

    /**
     * Returns true only if the connect completes within 2000 ms; any exception gives false, and
     * the socket is closed in every case. A host name, unlike an IP literal, is resolved in the
     * InetSocketAddress constructor, outside that timeout.
     */
    private boolean canConnectTo(String destinationIP, int port) {
        Socket socket = null;
        boolean ret = false;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(destinationIP, port);
            //We want a quick timeout here
            socket.connect(socketAddress, 2000);
            ret = true;

        } catch (UnknownHostException e) {
        } catch (IOException e) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }
}
