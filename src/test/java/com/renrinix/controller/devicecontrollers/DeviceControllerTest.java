package com.renrinix.controller.devicecontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device controllers against the stand-in device, started as ConnectionManager starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceControllerTest {
    /**
     * Shared by all tests and only ever incremented, so every listener gets a port that no earlier
     * call used; the first call gets 44401.
     */
    private static int port = 44400;

    static ARDiscoveryDeviceService device(ARDISCOVERY_PRODUCT_ENUM product) throws Exception {
        final int p = ++port;
        // Answers every connection with a fixed JSON reply (c2d_port 54321, status 0) and accepts
        // any JSON the controller sends, so the discovery handshake always succeeds.
        final ARDiscoveryConnection dev = new ARDiscoveryConnection() {
            protected String onSendJson() { return "{\"c2d_port\":54321,\"status\":0}"; }
            protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String d, String ip) { return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK; }
        };
        // The listening loop blocks, so it runs on its own daemon thread, which does not keep the
        // JVM alive after the tests end.
        Thread t = new Thread(() -> dev.DeviceListeningLoop(p));
        t.setDaemon(true);
        t.start();
        // A fixed 200 ms pause gives the listening thread time to start before the returned
        // service is used; nothing signals that the thread is ready.
        Thread.sleep(200);
        // The service points at the loopback address and the port just taken, with the product ID
        // that ARDiscoveryService maps the enum to.
        return new ARDiscoveryDeviceService("dev", new ARDiscoveryDeviceNetService("dev", "127.0.0.1", p), ARDiscoveryService.getProductID(product));
    }

    static <T extends DeviceController> T start(Class<T> cls, ARDISCOVERY_PRODUCT_ENUM product, String plays) throws Exception {
        // Set before the controller is created; the fixed-wing test passes ARDrone3 here rather
        // than a name of its own.
        System.setProperty("arsdk.standin.device", plays);
        return start(cls, device(product));
    }

    static <T extends DeviceController> T start(Class<T> cls, ARDiscoveryDeviceService device) throws Exception {
        Intent i = new Intent();
        // The controller service finds its device under this extra key of the start intent.
        i.putExtra("com.renrinix.freeflight3.DeviceController.extra.deviceservice", device);
        // create and then startCommand, with flags 0 and start ID 1, drive the service's lifecycle
        // directly, as startService would.
        T c = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
        // Connecting can take a while, hence the long 20 s limit for reaching STARTED.
        waitFor(() -> c.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED, 20000);
        return c;
    }

    static void waitFor(BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that already holds passes
        // at once, even with a zero limit.
        while (!c.getAsBoolean()) {
            // Runs the tasks queued on the main looper, so work posted there takes effect between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, which ends both the loop and the test.
            if (System.currentTimeMillis() > end) fail("timeout");
            Thread.sleep(20);
        }
    }

    static int intState(DeviceController c, String notification, String key) {
        // Each notification is a Bundle stored under its own name, and its values sit under that
        // name plus a key suffix. For example, the flying-state bundle holds its value under
        // ...FlyingStateChangedNotificationStateKey.
        Bundle b = c.getNotificationDictionary().getBundle(notification);
        // -1 means the notification never arrived, which keeps it apart from a real state of 0; a
        // bundle that lacks the key still gives 0, the Bundle.getInt default.
        return b == null ? -1 : b.getInt(notification + key);
    }

    @Test
    public void ardrone3TakesOffAndItsSettingsComeBack() throws Exception {
        final ARDrone3DeviceController c = start(ARDrone3DeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, "ARDrone3");
        final String flying = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
        // The flying state is already 0 once the controller has started, before any request is
        // sent.
        assertEquals(0, intState(c, flying, "StateKey"));
        c.userRequestedTakeOff();
        // After takeoff, the reported state must reach 2 within 5 s.
        waitFor(() -> intState(c, flying, "StateKey") == 2, 5000);
        c.userRequestedPilotingSettingsMaxAltitude(42f);
        final String alt = "ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification";
        // The setting counts only once 42 comes back under the CurrentKey of the setting's own
        // notification.
        waitFor(() -> c.getNotificationDictionary().getBundle(alt).getFloat(alt + "CurrentKey") == 42f, 5000);
        stop(c);
    }

    @Test
    public void jumpingSumoLoadsItsJump() throws Exception {
        final JumpingSumoDeviceController c = start(JumpingSumoDeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "JumpingSumo");
        final String jump = "JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification";
        c.userRequestedJumpLoad();
        // Any positive load state is accepted; the test does not fix which one.
        waitFor(() -> intState(c, jump, "StateKey") > 0, 5000);
        stop(c);
    }

    @Test
    public void miniDroneTakesOffAndItsSettingComesBack() throws Exception {
        final MiniDroneDeviceController c = start(MiniDroneDeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, "MiniDrone");
        final String flying = "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification";
        assertEquals(0, intState(c, flying, "StateKey"));
        c.userRequestedTakeOff();
        waitFor(() -> intState(c, flying, "StateKey") == 2, 5000);
        c.userRequestedPilotingSettingsMaxAltitude(5f);
        final String alt = "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification";
        waitFor(() -> c.getNotificationDictionary().getBundle(alt).getFloat(alt + "CurrentKey") == 5f, 5000);
        stop(c);
    }

    @Test
    public void fixedWingTakesOff() throws Exception {
        // The fixed-wing product runs on the ARDrone3 command set, so the test reads the ARDrone3
        // flying-state notification.
        final FixedWingDeviceController c = start(FixedWingDeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, "ARDrone3");
        final String flying = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
        assertEquals(0, intState(c, flying, "StateKey"));
        c.userRequestedTakeOff();
        waitFor(() -> intState(c, flying, "StateKey") == 2, 5000);
        stop(c);
    }

    @Test
    public void skyControllerRenamesItsAccessPoint() throws Exception {
        final SkyControllerDeviceController c = start(SkyControllerDeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, "SkyController");
        final String ssid = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification";
        // The access-point name is already reported once the controller has started, before any
        // request.
        assertEquals("SkyController_standin", c.getNotificationDictionary().getBundle(ssid).getString(ssid + "SsidKey"));
        c.userRequestSetAPSSID("MySky");
        waitFor(() -> "MySky".equals(c.getNotificationDictionary().getBundle(ssid).getString(ssid + "SsidKey")), 5000);
        stop(c);
    }

    @Test
    public void eachDiscoveredDevicePlaysItsProduct() throws Exception {
        // Cleared so that only the device list set below describes the devices.
        System.clearProperty("arsdk.standin.device");
        // Comma-separated entries, each a product enum name, a colon and a device name.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY,
                "ARDISCOVERY_PRODUCT_BEBOP_2:Drone1,ARDISCOVERY_PRODUCT_EVINRUDE:Wing1,ARDISCOVERY_PRODUCT_JS:Robot1,ARDISCOVERY_PRODUCT_JS_EVO_RACE:Robot2");
        // every product listed here, whatever the app that ran before in this process allowed
        Field supported = ARDiscoveryService.class.getDeclaredField("supportedProducts");
        supported.setAccessible(true);
        // The static product filter is saved by reflection, cleared with
        // setSupportedProducts(null) and restored at the end, so this test does not change the
        // filter for tests that run after it.
        Object allowed = supported.get(null);
        ARDiscoveryService.setSupportedProducts(null);
        ARDiscoveryService discovery = Robolectric.buildService(ARDiscoveryService.class).create().get();
        // The indexes below rely on the devices being found in the property's order: 0 the drone,
        // 1 the wing, 2 the first robot, 3 the second robot.
        discovery.start();
        List<ARDiscoveryDeviceService> found = discovery.getDeviceServicesArray();
        // The fixed wing, which speaks ARDrone3, reports its flying state from the start.
        final FixedWingDeviceController wing = start(FixedWingDeviceController.class, found.get(1));
        assertEquals(0, intState(wing, "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification", "StateKey"));
        stop(wing);
        // Each robot as its model: the race one reports its style model, the plain one none.
        final String model = "DeviceControllerCommonStateProductModelNotification";
        final JumpingSumoDeviceController robot1 = start(JumpingSumoDeviceController.class, found.get(2));
        // This is intState's no-bundle case, not a model value.
        assertEquals(-1, intState(robot1, model, "ModelKey"));
        stop(robot1);
        final JumpingSumoDeviceController robot2 = start(JumpingSumoDeviceController.class, found.get(3));
        // The model is compared as the enum's integer value, because the bundle stores an int.
        assertEquals(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_MAX.getValue(), intState(robot2, model, "ModelKey"));
        stop(robot2);
        // Discovery is shut down, and the filter and property restored, only after every
        // controller has been stopped.
        discovery.onDestroy();
        supported.set(null, allowed);
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
    }

    @Test
    public void miniDroneDiscoveredOverBluetoothConnectsAndTakesOff() throws Exception {
        System.clearProperty("arsdk.standin.device");
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, "ARDISCOVERY_PRODUCT_MINIDRONE:Mini1");
        Field supported = ARDiscoveryService.class.getDeclaredField("supportedProducts");
        supported.setAccessible(true);
        Object allowed = supported.get(null);
        ARDiscoveryService.setSupportedProducts(null);
        ARDiscoveryService discovery = Robolectric.buildService(ARDiscoveryService.class).create().get();
        // Only the Bluetooth scan runs here, and the single listed minidrone is the first device
        // found.
        discovery.startBLEDiscovering();
        ARDiscoveryDeviceService mini = discovery.getDeviceServicesArray().get(0);
        // Discovery and the product filter are torn down before the controller starts, so only the
        // found device service carries over.
        discovery.onDestroy();
        supported.set(null, allowed);
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
        // Nothing is paired: the link opens on the device the scan found.
        final MiniDroneDeviceController c = start(MiniDroneDeviceController.class, mini);
        final String flying = "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification";
        c.userRequestedTakeOff();
        waitFor(() -> intState(c, flying, "StateKey") == 2, 5000);
        stop(c);
    }

    static void stop(final DeviceController c) throws Exception {
        // stop only issues the request; the helper then waits up to 5 s for the state to read
        // STOPPED.
        c.stop();
        waitFor(() -> c.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED, 5000);
    }
}
