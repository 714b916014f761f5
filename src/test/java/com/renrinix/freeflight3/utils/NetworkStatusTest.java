/*
 * Checks what ARNetworkStatusIntentService broadcasts locally at application start and after a
 * connectivity change. A local receiver collects every status intent. Each time, the start that
 * the app or its receiver asked for is taken from the started services and run through
 * Services.run. The latest status is then read from the intent's extras and from
 * ARApplication.getNetworkStatus. The first run uses the default mobile link, and the second a
 * Wi-Fi link set on the ConnectivityManager shadow.
 */
package com.renrinix.freeflight3.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.argraphics.ARApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The network status the app asks for when it starts and on each connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every status intent received, in order; only the last one is checked each time.
     */
    private final List<Intent> statuses = new ArrayList<>();

    @Test
    public void broadcastsTheStatusAndChecksAWifiLinkOnTheCheckHost()
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                statuses.add(intent);
            }
        }, new IntentFilter(ARNetworkStatusReceiver.ARNETWORKSTATUS_NOTIFICATION_STATUS_CHANGED));

        // The application asked for it when it started; on a mobile link no check is needed.
        Intent request = Services.started(ARNetworkStatusIntentService.class);
        // A start must already be queued from the application's own start-up.
        assertNotNull(request);
        Services.run(ARNetworkStatusIntentService.class, request);
        Intent status = statuses.get(statuses.size() - 1);
        assertTrue(status.getBooleanExtra(ARNetworkStatusReceiver.IsInternetReachableIntentKey, false));
        assertTrue(status.getBooleanExtra(ARNetworkStatusReceiver.IsInternet3GReachableIntentKey, false));
        assertFalse(status.getBooleanExtra(ARNetworkStatusReceiver.IsInternetWifiReachableIntentKey, true));
        // The application keeps the status it received, readable through ARApplication.
        assertTrue(ARApplication.getNetworkStatus().getBoolean(ARNetworkStatusReceiver.IsInternetReachableIntentKey));

        // A change to Wi-Fi asks again; the check host (this machine under test) answers on
        // neither port, so the internet is not reachable through it.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi link the active network before the change is announced.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing earlier starts means the request found next comes from this change.
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the system broadcast to the app's receiver, which starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        request = Services.started(ARNetworkStatusIntentService.class);
        assertNotNull(request);
        Services.run(ARNetworkStatusIntentService.class, request);
        status = statuses.get(statuses.size() - 1);
        // The new status carries the previous result, which was reachable.
        assertTrue(status.getBooleanExtra(ARNetworkStatusReceiver.IsPreviousInternetReachableIntentKey, false));
        assertTrue(status.getBooleanExtra(ARNetworkStatusReceiver.IsInternetWifiReachableIntentKey, false));
        // Wi-Fi is up but the check host does not answer, so the Internet is reported unreachable,
        // and ARApplication's stored status follows.
        assertFalse(status.getBooleanExtra(ARNetworkStatusReceiver.IsInternetReachableIntentKey, true));
        assertFalse(ARApplication.getNetworkStatus().getBoolean(ARNetworkStatusReceiver.IsInternetReachableIntentKey));
    }
}
