/*
 * Drives the ConnectionManager singleton through connect and disconnect sequences and counts what
 * it reports to a listener. It sends the same local broadcasts the device controllers send, and
 * the SkyController state bundles the manager receives. Each test clears the singleton's static
 * field so that no state carries over. controller() registers a real controller service for
 * binding, so when the manager binds a class it gets that instance. idle() runs the main looper
 * after each step so posted work takes effect before the asserts. A controller must be registered
 * before serviceClicked binds it.
 */
package com.renrinix.freeflight3.menusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The connection state machine as the app drives it: device choices, the device controllers'
 * start and stop broadcasts (the controllers are bound as the app binds them, their start left to
 * the test) and the SkyController's reports of the drone it relays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();
    private ConnectionManager manager;

    /** The app's side: counts the connections and disconnections reported. */
    private static class Listener implements ConnectionManagerListener
    {
        int connections;
        int disconnections;
        /**
         * Returned by shouldStayConnected; tests set it true to ask the manager to keep or restore
         * a dropped connection.
         */
        boolean stayConnected;

        /**
         * Returns no service, so the manager never picks a device on its own.
         */
        public ARDiscoveryDeviceService autoSelectService() { return null; }
        public void updateDeviceListToReconnect() { }
        public void setDeviceController(DeviceController controller, boolean isSkyController) { }
        public boolean shouldStayConnected() { return stayConnected; }
        public void deviceDidConnect() { connections++; }
        public void deviceDidDisconnect(boolean userRequested) { disconnections++; }
        public void writeFirmwareUpdateState() { }
        public void startBLEDiscovery() { }
        public void stopBLEDiscovery() { }
    }

    @Before
    public void setUp()
    {
        // Clears the singleton so that getInstance builds a fresh manager tied to this test's
        // application.
        ReflectionHelpers.setStaticField(ConnectionManager.class, "sInstance", null);
        manager = ConnectionManager.getInstance(app);
        manager.setConnectionManagerListener(listener);
        manager.enterForeground();
    }

    private static ARDiscoveryDeviceService service(ARDISCOVERY_PRODUCT_ENUM product, String name)
    {
        ARDiscoveryDeviceService service = new ARDiscoveryDeviceService();
        service.setName(name);
        // The product enum is turned into the numeric product ID that the service stores.
        service.setProductID(ARDiscoveryService.getProductID(product));
        return service;
    }

    /** The controller service the app binds for that class, as a start leaves it (its device, its bridge). */
    private DeviceController controller(Class<? extends DeviceController> type, ARDiscoveryDeviceService service, Class<?> bridge)
    {
        // The service is created through Robolectric, then its private device and bridge fields
        // are set. The tests pass a null bridge for a device the phone joins directly, and the
        // SkyController class for a drone reached through it.
        DeviceController controller = Robolectric.buildService(type).create().get();
        ReflectionHelpers.setField(controller, "deviceService", service);
        ReflectionHelpers.setField(controller, "bridgeClass", bridge);
        // From here on, binding an Intent for this class returns this instance's binder, so the
        // manager talks to this controller.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), controller.onBind(null));
        return controller;
    }

    /** A controller's start or stop broadcast ("DeviceControllerDidStartNotification", ...). */
    private void broadcast(String action, boolean throughRemote)
    {
        // The extra tells the manager which controller sent the broadcast. True means the drone
        // relayed by the SkyController; false means the device the phone itself is connected to.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra("INTENT_EXTRA_IS_SUBDEVICE", throughRemote));
        idle();
    }

    /** The SkyController reports the drone it relays connected or not. */
    private void skyControllerReports(ARDiscoveryDeviceService drone, ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM status)
    {
        // Each key is the notification name plus a suffix, and the state bundle is stored under
        // the bare name. The product ID is put in as a short.
        String key = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotification";
        Bundle state = new Bundle();
        state.putString(key + "DeviceNameKey", drone.getName());
        state.putShort(key + "DeviceProductIDKey", (short) drone.getProductID());
        state.putInt(key + "StatusKey", status.getValue());
        Bundle dictionary = new Bundle();
        dictionary.putBundle(key, state);
        manager.onSkyControllerNotificationDictionaryChanged(dictionary);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the SkyController, which starts and reports the drone it relays; that drone's controller starts. */
    private DeviceController connectThroughSkyController(ARDiscoveryDeviceService sky, ARDiscoveryDeviceService drone)
    {
        // Both controllers are registered before the click so that each bind finds its instance.
        // The drone's bridge is the SkyController class.
        controller(SkyControllerDeviceController.class, sky, null);
        DeviceController droneController = controller(ARDrone3DeviceController.class, drone, SkyControllerDeviceController.class);
        manager.serviceClicked(sky);
        idle();
        // The SkyController's own start comes first, then the CONNECTED report, then the relayed
        // drone's start. Each start counts one connection, which gives 2.
        broadcast("DeviceControllerDidStartNotification", false);
        skyControllerReports(drone, ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTED);
        broadcast("DeviceControllerDidStartNotification", true);
        assertEquals(2, listener.connections);
        assertSame(droneController, manager.getDroneDeviceController());
        return droneController;
    }

    @Test
    public void aDroneReconnectedThroughTheSkyControllerIsReportedOnceItsControllerStarted()
    {
        ARDiscoveryDeviceService drone = service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone1");
        connectThroughSkyController(service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, "Sky1"), drone);
        // The drone drops off the SkyController while the user wants to stay connected, then comes back.
        listener.stayConnected = true;
        skyControllerReports(drone, ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_NOTCONNECTED);
        skyControllerReports(drone, ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTED);
        // The CONNECTED report alone adds no connection; the count moves from 2 to 3 only on the
        // relayed start broadcast below.
        assertEquals(2, listener.connections);
        broadcast("DeviceControllerDidStartNotification", true);
        assertEquals(3, listener.connections);
    }

    @Test
    public void aDeviceFoundWhileDisconnectingWaitsForTheControllerToStop()
    {
        ARDiscoveryDeviceService drone = service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone1");
        DeviceController droneController = connectThroughSkyController(service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, "Sky1"), drone);
        // The drone drops off the SkyController: its controller stops, then its service.
        skyControllerReports(drone, ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_NOTCONNECTED);
        // A device found while the drone's controller is still stopping does not replace it. The
        // drone controller is kept until its stop broadcast arrives.
        manager.serviceFound();
        idle();
        assertSame(droneController, manager.getDroneDeviceController());
        broadcast("DeviceControllerDidStopNotification", true);
        // The relayed stop clears the drone controller and counts the first disconnection.
        assertNull(manager.getDroneDeviceController());
        assertEquals(1, listener.disconnections);

        // The user chooses another device: the SkyController's controller stops, then its service.
        DeviceController remote = manager.getRemoteDeviceController();
        // A device found after choosing another drone still leaves the SkyController's controller
        // in place. The second disconnection is counted only when its own stop arrives.
        manager.serviceClicked(service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone2"));
        manager.serviceFound();
        idle();
        assertSame(remote, manager.getRemoteDeviceController());
        assertEquals(1, listener.disconnections);
        broadcast("DeviceControllerDidStopNotification", false);
        assertNull(manager.getRemoteDeviceController());
        assertEquals(2, listener.disconnections);
    }

    @Test
    public void choosingAnotherDeviceWhileConnectedThroughTheSkyControllerWaitsForItToStop()
    {
        connectThroughSkyController(service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, "Sky1"), service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone1"));
        DeviceController remote = manager.getRemoteDeviceController();
        manager.serviceClicked(service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone2"));
        idle();
        // Both controllers stop; the drone's goes first.
        broadcast("DeviceControllerDidStopNotification", true);
        // The drone's stop alone neither releases the remote controller nor reports a
        // disconnection.
        assertSame(remote, manager.getRemoteDeviceController());
        assertEquals(0, listener.disconnections);
        broadcast("DeviceControllerDidStopNotification", false);
        assertNull(manager.getRemoteDeviceController());
        assertEquals(1, listener.disconnections);
    }

    @Test
    public void aDeviceThatFailsToStartIsLetGo()
    {
        ARDiscoveryDeviceService drone = service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone1");
        controller(ARDrone3DeviceController.class, drone, null);
        manager.serviceClicked(drone);
        idle();
        // Cleared so the check below sees only services started after the failure.
        shadowOf(app).clearStartedServices();
        // The chosen drone is tried again, until the user cancels.
        broadcast("DeviceControllerDidFailNotification", false);
        // A failure of the chosen drone starts its controller service again instead of dropping
        // it.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // Cancelling ends the retries, and the stop that follows counts one disconnection.
        manager.onCancelClick();
        broadcast("DeviceControllerDidStopNotification", false);
        assertEquals(1, listener.disconnections);

        ARDiscoveryDeviceService sky = service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, "Sky1");
        controller(SkyControllerDeviceController.class, sky, null);
        manager.serviceClicked(sky);
        idle();
        assertNotNull(manager.getRemoteDeviceController());
        // A SkyController that fails to start is released at once, unlike the drone above.
        broadcast("DeviceControllerDidFailNotification", false);
        assertNull(manager.getRemoteDeviceController());
    }

    @Test
    public void theFastReconnectionRestartsTheDroneOnTheMainThread() throws Exception
    {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Keeps the default connection info as the drone's network, to be restored later.
        WifiInfo onDrone = wifi.getConnectionInfo();
        ARDiscoveryDeviceService drone = service(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Drone1");
        controller(ARDrone3DeviceController.class, drone, null);
        manager.serviceClicked(drone);
        idle();
        broadcast("DeviceControllerDidStartNotification", false);
        assertEquals(1, listener.connections);

        // The drone is lost while the phone is on another network, and the user wants to stay connected.
        WifiInfo elsewhere = ShadowWifiInfo.newInstance();
        shadowOf(elsewhere).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(elsewhere);
        listener.stayConnected = true;
        broadcast("DeviceControllerDidStopNotification", false);
        // The lost drone's controller is cleared even though the listener asks to stay connected.
        assertNull(manager.getDroneDeviceController());
        shadowOf(app).clearStartedServices();

        // The phone is back on the drone's network: the next tick restarts the drone, on the main thread.
        shadowOf(wifi).setConnectionInfo(onDrone);
        // The sleep gives the manager's background tick time to run. Nothing is started until the
        // main looper runs, which shows the restart is posted to the main thread.
        Thread.sleep(1500);
        assertNull(shadowOf(app).peekNextStartedService());
        idle();
        assertNotNull(shadowOf(app).peekNextStartedService());
        assertNotNull(manager.getDroneDeviceController());
        // Cancelling stops any further reconnection attempts after the checks.
        manager.onCancelClick();
    }
}
