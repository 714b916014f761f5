/*
 * Binds to the ARRouter service when constructed and places the router between a controller-side
 * discovery connection and its peer by rewriting port values in both directions. A semaphore that
 * starts with no permits is released by onServiceConnected, and ControllerConnection waits on it,
 * so the router field is set before the base connection calls the JSON hooks. onSendJson takes the
 * subclass's device JSON, stores its device-to-controller port in the router and replaces it with
 * the router's own port. onReceiveJson records the device IP and controller-to-device port, swaps
 * in the router's port and passes the result to the subclass together with the router's IP.
 */
package com.renrinix.arsdk.arrouter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ARRouterDiscoveryConnection extends ARDiscoveryConnection {

    private static String TAG = ARRouterDiscoveryConnection.class.getSimpleName();
    /**
     * Created with zero permits, so an acquire waits until a release happens in
     * onServiceConnected; each ControllerConnection call consumes one permit.
     */
    private final Semaphore semaphore;

    private Intent routerIntent;
    private ARRouter router;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ARSALPrint.w(TAG, "onServiceConnected ...");
            // The only place router is assigned; onSendJson and onReceiveJson dereference it and
            // depend on ControllerConnection having waited for this.
            router = ((ARRouter.ARBinder) service).getService();
            semaphore.release();
        }
    };

    private Context context;

    public ARRouterDiscoveryConnection(Context context){

        this.context = context;
        semaphore = new Semaphore(0);

        routerIntent = new Intent(context, ARRouter.class);
        context.bindService(routerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public ARDISCOVERY_ERROR_ENUM ControllerConnection(int port, String ip)
    {
        ARSALPrint.w(TAG, "ControllerConnection ...");
        try {
            // Blocks until the service binding has released a permit; on interruption the trace is
            // printed and the call proceeds to super without having waited.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ARSALPrint.w(TAG, "super.ControllerConnection port: " + port + " ip: " + ip);
        return super.ControllerConnection(port, ip);
    }


    /**
     * Must return a non-null object, because onSendJson calls keys() on it directly.
     */
    protected abstract JSONObject onSendJsonToRouter();
    protected abstract ARDISCOVERY_ERROR_ENUM onReceiveJsonFromRouter(JSONObject data, String deviceIp);

    @Override
    final protected String onSendJson()
    {
        JSONObject deviceJSON = onSendJsonToRouter();

        try {
            // replace the port from the droneToControllerPort by the deviceToRouterPort
            for(Iterator<String> iter = deviceJSON.keys(); iter.hasNext();) {
                String key = iter.next();
                // Only the device-to-controller key is acted on; its integer value becomes the
                // router-to-controller port.
                if (key.equals(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY)) {
                    router.setrouterToControllerPort(deviceJSON.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY));
                }
            }
            deviceJSON.remove(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY);
            // For example, a subclass JSON carrying device-to-controller port 43210 leaves with
            // getdeviceToRouterPort() in its place, while 43210 stays recorded in the router.
            deviceJSON.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY, ARRouter.getdeviceToRouterPort());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceJSON.toString();
    }

    @Override
    final protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String data, String deviceIp)
    {
        ARDISCOVERY_ERROR_ENUM error = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
        // Stored before parsing, so the router keeps this IP even when the received data is not
        // valid JSON.
        router.setDeviceIp(deviceIp);

        try {
            // Get received JSON object
            JSONObject dataJson = new JSONObject(data);
            // Get old config
            DiscoveryConfig old_config = router.getDiscoveryConfig();

            // Update config from JSONObject only and check if the config is still the same
            if (old_config.updateFrom(dataJson))
            {
                // Called when updateFrom returns true for the received JSON.
                router.disconnectFromTablet();
            }

            // get routerToDevicePort
            router.setrouterToDevicePort(dataJson.getInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY));
            // replace the port from the controllerToDronePort by the controllerToRouterPort
            dataJson.remove(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY);
            dataJson.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, ARRouter.getcontrollerToRouterPort());

            // The subclass sees the router's IP and port rather than the device's; a JSONException
            // anywhere above returns ARDISCOVERY_ERROR without calling it.
            error = onReceiveJsonFromRouter(dataJson, router.getIp());
        } catch (JSONException e) {
            e.printStackTrace();
            error = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
        }

        return error;
    }
}
