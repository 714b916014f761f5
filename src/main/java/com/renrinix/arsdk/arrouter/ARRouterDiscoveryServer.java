/*
 * Runs the router's discovery listener on a background thread and builds the router's side of each
 * discovery exchange with a tablet. start launches a thread running DeviceListeningLoop on the
 * given port, and stop calls DeviceStopListening and joins that thread. onReceiveJson stores the
 * tablet's IP, ports and an acceptance status from the router into fields. onSendJson reads those
 * fields to build the reply, and when the status is OK it asks the router to connect to the tablet
 * with them. The fields are shared between these two callbacks rather than passed as arguments.
 */
package com.renrinix.arsdk.arrouter;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.arsal.ARSALPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class ARRouterDiscoveryServer extends ARDiscoveryConnection {
    private static final String TAG = ARRouterDiscoveryServer.class.getSimpleName();

    private final ARRouter router;
    private final DiscoveryConfig discoveryConfig;

    private Thread discoveryThread;
    /**
     * Guards start and stop; both are synchronized, so at most one listening thread is created per
     * start/stop cycle.
     */
    private boolean started;
    private String tabletIp;

    /**
     * Kept across requests because onReceiveJson uses it as the optInt fallback, so a request
     * without the device-to-controller key reuses the previous port (0 before any value was
     * received).
     */
    private int routerToTabletPort;

    /**
     * Fixed ports advertised in the reply only when the discovery config reports ARStream2
     * information.
     */
    public static final int ARSTREAM2_ROUTER_SERVER_STREAM_PORT = 5004;
    public static final int ARSTREAM2_ROUTER_SERVER_CONTROL_PORT = 5005;

    /* Tablet to router port */
    private static final int tabletToRouterPort = 35412;

    /**
     * Sent unchanged as the maximum acknowledgement interval in every reply.
     */
    private static final int arStreamMaxAckInterval = -1;
    /**
     * Current status of the connection between the tablet and the router
     */
    private ARDISCOVERY_ERROR_ENUM tabletConnectionStatus = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
    /**
     * Set to -1 when the tablet omits the ARStream2 client port keys, and passed to
     * connectToTablet as received.
     */
    private int arstream2TabletStreamPort;
    private int arstream2TabletControlPort;
    public ARRouterDiscoveryServer(ARRouter router) {
        this.router = router;
        discoveryConfig = new DiscoveryConfig(router.getApplicationContext());
    }

    /**
     * start listening for request from device with a specified port
     */
    public synchronized void start(final int port) {
        ARSALPrint.w(TAG, "start ...");
        // A call while already started is ignored, including its port argument.
        if (!started) {
            ARSALPrint.w(TAG, "new discoveryThread ...");
            discoveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ARSALPrint.w(TAG, "Start listening for devices on port " + port);
                    ARDISCOVERY_ERROR_ENUM err = DeviceListeningLoop(port);
                    if (err != ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK) {
                        // Only a non-OK return is logged as an error; in both cases the thread
                        // then ends.
                        ARSALPrint.e(TAG, "Error while listening for devices : " + err);
                    }
                    ARSALPrint.w(TAG, "end loop ...");
                }
            });
            discoveryThread.start();
            started = true;
        }
    }

    /**
     * Stop listening to device request
     */
    public synchronized void stop() {
        if (started) {
            // Asks the base listening loop to stop; join then waits until the thread's run method
            // has returned.
            DeviceStopListening();
            try {
                discoveryThread.join();
            } catch (InterruptedException ie) {
                // On interruption the trace is printed and started is still reset, so a later
                // start creates a new thread.
                ie.printStackTrace();
            }
            started = false;
        }
    }

    /**
     * Returns the discovery configuration
     *
     * @return the discovery configuration
     */
    public DiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    @Override
    final protected String onSendJson() {
        ARSALPrint.w(TAG, "On send json !");
        JSONObject jsonObjectSend = new JSONObject();
        try {
            /* Put tablet-to-router port in connection response */
            if (tabletConnectionStatus == ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK) {
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, tabletToRouterPort);
            } else {
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, 0);
            }

            jsonObjectSend.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY,
                            discoveryConfig.getARStreamFragmentSize());
            jsonObjectSend.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY,
                            discoveryConfig.getARStreamMaxFragmentNb());
            jsonObjectSend.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_MAX_ACK_INTERVAL_KEY,
                            arStreamMaxAckInterval);
            jsonObjectSend.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_SKYCONTROLLER_VERSION, ARSkyControllerConfig.getSoftwareVersion());
            jsonObjectSend.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_STATUS_KEY, tabletConnectionStatus.getValue());

            if (discoveryConfig.hasARStream2Info()) {
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_STREAM_PORT_KEY, ARSTREAM2_ROUTER_SERVER_STREAM_PORT);
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_CONTROL_PORT_KEY, ARSTREAM2_ROUTER_SERVER_CONTROL_PORT);
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY, discoveryConfig.getARStream2MaxPacketSize());
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY, discoveryConfig.getARStream2MaxLatency());
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY, discoveryConfig.getARStream2MaxNetworkLatency());
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY, discoveryConfig.getARStream2Bitrate());
                jsonObjectSend.put(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY, discoveryConfig.getARStream2ParamSet());
            }

            // The router connection starts while the reply is being built, using ports and IP from
            // the last onReceiveJson; it is skipped if an earlier put threw.
            if (tabletConnectionStatus == ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK) {
                router.connectToTablet(
                        tabletIp, routerToTabletPort, tabletToRouterPort,
                        arstream2TabletStreamPort, arstream2TabletControlPort);
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        ARSALPrint.w(TAG, "Sending " + jsonObjectSend.toString());
        return jsonObjectSend.toString();
    }

    @Override
    final protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String dataRx, String ip) {
        ARSALPrint.w(TAG, "onReceiveJson");
        tabletIp = ip;

        ARDISCOVERY_ERROR_ENUM errorFromTablet = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
        String connectionID = null;
        try {
            JSONObject jsonObject = new JSONObject(dataRx);
            // The tablet's device-to-controller port becomes the port the router sends to the
            // tablet on.
            routerToTabletPort = jsonObject.optInt(ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY, routerToTabletPort);
            // Null when absent, and in that case null is what shouldAcceptTabletConnection
            // receives.
            connectionID = jsonObject.optString(ARDISCOVERY_CONNECTION_JSON_DEVICE_ID_KEY, null);

            /* ARStream2 tablet ports */
            arstream2TabletStreamPort = jsonObject.optInt(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_CLIENT_STREAM_PORT_KEY, -1);
            arstream2TabletControlPort = jsonObject.optInt(ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_CLIENT_CONTROL_PORT_KEY, -1);
            ARSALPrint.w(TAG, "Received " + jsonObject.toString() + " | Error = " + errorFromTablet);

        } catch (JSONException e) {
            e.printStackTrace();
            // Only the returned value reports the parse failure; the acceptance status below is
            // still computed.
            errorFromTablet = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
        }

        // check the connection after the JSON process
        tabletConnectionStatus = router.shouldAcceptTabletConnection(connectionID);
        ARSALPrint.w(TAG, "tabletConnectionStatus ? " + tabletConnectionStatus);

        return errorFromTablet;
    }
}
