package com.renrinix.controller.devicecontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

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

import java.util.function.BooleanSupplier;

/** The device controllers against the stand-in device, started as ConnectionManager starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceControllerTest {
    private static int port = 44400;

    static ARDiscoveryDeviceService device(ARDISCOVERY_PRODUCT_ENUM product) throws Exception {
        final int p = ++port;
        final ARDiscoveryConnection dev = new ARDiscoveryConnection() {
            protected String onSendJson() { return "{\"c2d_port\":54321,\"status\":0}"; }
            protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String d, String ip) { return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK; }
        };
        Thread t = new Thread(() -> dev.DeviceListeningLoop(p));
        t.setDaemon(true);
        t.start();
        Thread.sleep(200);
        return new ARDiscoveryDeviceService("dev", new ARDiscoveryDeviceNetService("dev", "127.0.0.1", p), ARDiscoveryService.getProductID(product));
    }

    static <T extends DeviceController> T start(Class<T> cls, ARDISCOVERY_PRODUCT_ENUM product, String plays) throws Exception {
        System.setProperty("arsdk.standin.device", plays);
        Intent i = new Intent();
        i.putExtra("com.renrinix.freeflight3.DeviceController.extra.deviceservice", device(product));
        T c = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
        waitFor(() -> c.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED, 20000);
        return c;
    }

    static void waitFor(BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timeout");
            Thread.sleep(20);
        }
    }

    static int intState(DeviceController c, String notification, String key) {
        Bundle b = c.getNotificationDictionary().getBundle(notification);
        return b == null ? -1 : b.getInt(notification + key);
    }

    @Test
    public void ardrone3TakesOffAndItsSettingsComeBack() throws Exception {
        final ARDrone3DeviceController c = start(ARDrone3DeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, "ARDrone3");
        final String flying = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
        assertEquals(0, intState(c, flying, "StateKey"));
        c.userRequestedTakeOff();
        waitFor(() -> intState(c, flying, "StateKey") == 2, 5000);
        c.userRequestedPilotingSettingsMaxAltitude(42f);
        final String alt = "ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification";
        waitFor(() -> c.getNotificationDictionary().getBundle(alt).getFloat(alt + "CurrentKey") == 42f, 5000);
        stop(c);
    }

    @Test
    public void jumpingSumoLoadsItsJump() throws Exception {
        final JumpingSumoDeviceController c = start(JumpingSumoDeviceController.class, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "JumpingSumo");
        final String jump = "JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification";
        c.userRequestedJumpLoad();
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
        assertEquals("SkyController_standin", c.getNotificationDictionary().getBundle(ssid).getString(ssid + "SsidKey"));
        c.userRequestSetAPSSID("MySky");
        waitFor(() -> "MySky".equals(c.getNotificationDictionary().getBundle(ssid).getString(ssid + "SsidKey")), 5000);
        stop(c);
    }

    static void stop(final DeviceController c) throws Exception {
        c.stop();
        waitFor(() -> c.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED, 5000);
    }
}
