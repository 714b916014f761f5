/*
 * Stand-in for the SDK's device discovery library (ardiscovery): the discovery service (an Android
 * Service, bound through LocalBinder) and the product tables (product IDs, names, families).
 *
 * Which devices it finds is a setting pointing at this machine, the Java system property
 * "ardiscovery.devices" (DEVICES_PROPERTY): comma-separated entries PRODUCT:NAME, PRODUCT being
 * the name of an ARDISCOVERY_PRODUCT_ENUM constant, e.g.
 *     -Dardiscovery.devices=ARDISCOVERY_PRODUCT_JS:Robot1,ARDISCOVERY_PRODUCT_ARDRONE:Drone1
 * It is read at each start() and then every second while discovering, so devices can appear and
 * go away. Products reached over Wi-Fi are listed while discovery runs, as an
 * ARDiscoveryDeviceNetService at 127.0.0.1 on a port where this service answers their connection
 * handshake (ARDiscoveryConnection: status ARDISCOVERY_OK and c2d port DEVICE_C2D_PORT plus the
 * product's ID, the device's inbound port, by which the stand-in device knows the product it
 * plays on that link); the mini drones (Bluetooth LE products) are listed while BLE discovery
 * runs, as an ARDiscoveryDeviceBLEService with a signal of -60 dBm and the BluetoothDevice of an
 * address made of the product's ID (two bytes) and a hash of its name (four bytes), by which the
 * stand-in device knows the product it plays on that link. Only the products given to
 * setSupportedProducts are listed (all of them if it was never called). Each change of the list
 * is told with the local broadcast kARDiscoveryServiceNotificationServicesDevicesListUpdated.
 * publishService only answers whether publishing is on (setUsePublisher): nothing on this
 * machine browses for published services.
 */
package com.renrinix.arsdk.ardiscovery;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arsal.ARSALPrint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ARDiscoveryService extends Service
{
    private static final String TAG = ARDiscoveryService.class.getSimpleName();

    public static final String kARDiscoveryServiceNotificationServicesDevicesListUpdated = "kARDiscoveryServiceNotificationServicesDevicesListUpdated";

    public static final String DEVICES_PROPERTY = "ardiscovery.devices";
    public static final String DEVICES_IP = "127.0.0.1";
    public static final int DEVICE_C2D_PORT = 54321;
    private static final int BLE_SIGNAL = -60;
    private static final long SCAN_INTERVAL_MS = 1000;

    private static volatile Set<ARDISCOVERY_PRODUCT_ENUM> supportedProducts;
    private static volatile boolean usePublisher;

    private final IBinder binder = new LocalBinder();
    private final List<ARDiscoveryDeviceService> deviceServices = new ArrayList<>();
    private final Map<String, DeviceResponder> responders = new HashMap<>();
    private boolean wifiDiscovering;
    private boolean bleDiscovering;
    private Thread scanThread;

    public class LocalBinder extends Binder
    {
        public ARDiscoveryService getService()
        {
            return ARDiscoveryService.this;
        }
    }

    /* Product tables */

    /** Only these products are listed; null lists all. */
    public static void setSupportedProducts(Set<ARDISCOVERY_PRODUCT_ENUM> products)
    {
        supportedProducts = (products != null) ? new HashSet<>(products) : null;
    }

    public static void setUsePublisher(boolean use)
    {
        usePublisher = use;
    }

    /** @return the product with that ID, ARDISCOVERY_PRODUCT_MAX when there is none */
    public static ARDISCOVERY_PRODUCT_ENUM getProductFromProductID(int productID)
    {
        for (ARDISCOVERY_PRODUCT_ENUM product : ARDISCOVERY_PRODUCT_ENUM.values())
        {
            if (product.getProductID() != 0 && product.getProductID() == productID)
            {
                return product;
            }
        }
        return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
    }

    /** @return the product ID, 0 for what is no product */
    public static int getProductID(ARDISCOVERY_PRODUCT_ENUM product)
    {
        return (product != null) ? product.getProductID() : 0;
    }

    /** @return the displayed name, empty for what is no product */
    public static String getProductName(ARDISCOVERY_PRODUCT_ENUM product)
    {
        return (product != null) ? product.getProductName() : "";
    }

    /** @return the product with that displayed name, ARDISCOVERY_PRODUCT_MAX when there is none */
    public static ARDISCOVERY_PRODUCT_ENUM getProductFromName(String name)
    {
        for (ARDISCOVERY_PRODUCT_ENUM product : ARDISCOVERY_PRODUCT_ENUM.values())
        {
            if (!product.getProductName().isEmpty() && product.getProductName().equals(name))
            {
                return product;
            }
        }
        return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
    }

    public static ARDISCOVERY_PRODUCT_FAMILY_ENUM getProductFamily(ARDISCOVERY_PRODUCT_ENUM product)
    {
        return (product != null) ? product.getFamily() : ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MAX;
    }

    /**
     * @return ARDISCOVERY_PRODUCT_BLESERVICE for the mini drones, ARDISCOVERY_PRODUCT_NSNETSERVICE
     * for the other products, ARDISCOVERY_PRODUCT_MAX for what is no product (null included)
     */
    public static ARDISCOVERY_PRODUCT_ENUM getProductNetworkFromProduct(ARDISCOVERY_PRODUCT_ENUM product)
    {
        switch (getProductFamily(product))
        {
            case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE:
                return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE;
            case ARDISCOVERY_PRODUCT_FAMILY_MAX:
            case eARDISCOVERY_PRODUCT_FAMILY_UNKNOWN_ENUM_VALUE:
                return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
            default:
                return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_NSNETSERVICE;
        }
    }

    /* Service */

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        synchronized (this)
        {
            stop();
            for (DeviceResponder responder : responders.values())
            {
                responder.DeviceStopListening();
            }
            responders.clear();
        }
        super.onDestroy();
    }

    /** Starts Wi-Fi and BLE discovery. */
    public synchronized void start()
    {
        wifiDiscovering = true;
        bleDiscovering = true;
        scan();
    }

    /** Stops Wi-Fi and BLE discovery: their devices leave the list. */
    public synchronized void stop()
    {
        wifiDiscovering = false;
        bleDiscovering = false;
        scan();
    }

    public synchronized void startBLEDiscovering()
    {
        bleDiscovering = true;
        scan();
    }

    public synchronized void stopBLEDiscovering()
    {
        bleDiscovering = false;
        scan();
    }

    public synchronized List<ARDiscoveryDeviceService> getDeviceServicesArray()
    {
        return new ArrayList<>(deviceServices);
    }

    /** @return whether the service was published (publishing is on) */
    public boolean publishService(ARDISCOVERY_PRODUCT_ENUM product, String name, int port)
    {
        ARSALPrint.i(TAG, "publish " + name + " (" + product + ") on port " + port + ": " + usePublisher);
        return usePublisher;
    }

    public void unpublishServices()
    {
        ARSALPrint.i(TAG, "unpublish services");
    }

    /** Lists the devices the setting names, for the discoveries that run. */
    private synchronized void scan()
    {
        List<ARDiscoveryDeviceService> found = new ArrayList<>();
        Set<String> named = new HashSet<>();
        Set<ARDISCOVERY_PRODUCT_ENUM> supported = supportedProducts;

        for (String entry : System.getProperty(DEVICES_PROPERTY, "").split(","))
        {
            String[] parts = entry.trim().split(":", 2);
            ARDISCOVERY_PRODUCT_ENUM product = null;
            try
            {
                product = (parts.length == 2 && !parts[1].trim().isEmpty()) ? ARDISCOVERY_PRODUCT_ENUM.valueOf(parts[0].trim()) : null;
            }
            catch (IllegalArgumentException e)
            {
                product = null;
            }
            if (product == null || product.getProductID() == 0)
            {
                if (!entry.trim().isEmpty())
                {
                    ARSALPrint.w(TAG, "ignored " + DEVICES_PROPERTY + " entry: " + entry);
                }
                continue;
            }
            if (supported != null && !supported.contains(product))
            {
                continue;
            }

            String name = parts[1].trim();
            if (getProductNetworkFromProduct(product) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE)
            {
                if (bleDiscovering)
                {
                    int id = product.getProductID();
                    int hash = name.hashCode();
                    String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", id >> 8, id & 0xff, hash >>> 24, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
                    found.add(new ARDiscoveryDeviceService(name, new ARDiscoveryDeviceBLEService(name, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), BLE_SIGNAL), id));
                }
                continue;
            }

            String key = product.name() + ":" + name;
            named.add(key);
            if (wifiDiscovering)
            {
                DeviceResponder responder = responders.get(key);
                if (responder == null)
                {
                    try
                    {
                        responder = new DeviceResponder(key, product);
                    }
                    catch (IOException e)
                    {
                        ARSALPrint.e(TAG, "cannot answer for " + key + ": " + e);
                        continue;
                    }
                    responders.put(key, responder);
                }
                found.add(new ARDiscoveryDeviceService(name, new ARDiscoveryDeviceNetService(name, DEVICES_IP, responder.getPort()), product.getProductID()));
            }
        }

        // A device the setting no longer names stops answering.
        for (Iterator<Map.Entry<String, DeviceResponder>> it = responders.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, DeviceResponder> responder = it.next();
            if (!named.contains(responder.getKey()))
            {
                responder.getValue().DeviceStopListening();
                it.remove();
            }
        }

        if (!found.equals(deviceServices))
        {
            deviceServices.clear();
            deviceServices.addAll(found);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(kARDiscoveryServiceNotificationServicesDevicesListUpdated));
        }

        if ((wifiDiscovering || bleDiscovering) && scanThread == null)
        {
            scanThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    scanLoop();
                }
            }, TAG + " scan");
            scanThread.setDaemon(true);
            scanThread.start();
        }
        else if (!wifiDiscovering && !bleDiscovering && scanThread != null)
        {
            scanThread.interrupt();
            scanThread = null;
        }
    }

    private void scanLoop()
    {
        while (true)
        {
            try
            {
                Thread.sleep(SCAN_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (this)
            {
                if (scanThread != Thread.currentThread())
                {
                    return;
                }
                scan();
            }
        }
    }

    /** The device side of the handshake for one listed network device, on a loopback port. */
    private static final class DeviceResponder extends ARDiscoveryConnection
    {
        private final ServerSocket server;
        private final ARDISCOVERY_PRODUCT_ENUM product;
        private volatile ARDISCOVERY_ERROR_ENUM requestStatus = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;

        DeviceResponder(String label, ARDISCOVERY_PRODUCT_ENUM product) throws IOException
        {
            this.product = product;
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    listenOn(server);
                }
            }, TAG + " device " + label);
            thread.setDaemon(true);
            thread.start();
        }

        int getPort()
        {
            return server.getLocalPort();
        }

        @Override
        protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String dataRx, String ip)
        {
            try
            {
                new JSONObject(dataRx);
                requestStatus = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
            }
            catch (JSONException e)
            {
                requestStatus = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
            }
            return requestStatus;
        }

        @Override
        protected String onSendJson()
        {
            JSONObject answer = new JSONObject();
            try
            {
                answer.put(ARDISCOVERY_CONNECTION_JSON_STATUS_KEY, requestStatus.getValue());
                if (requestStatus == ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK)
                {
                    answer.put(ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, DEVICE_C2D_PORT + product.getProductID());
                }
            }
            catch (JSONException e)
            {
                ARSALPrint.e(TAG, "answer: " + e);
            }
            return answer.toString();
        }
    }
}
