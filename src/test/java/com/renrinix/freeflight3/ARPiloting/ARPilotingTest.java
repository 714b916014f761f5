/*
 * Tests the piloting page and its factory across product families. Two tests start the app through
 * PilotingScreen with one discovered device and open its piloting row from the drawer. They check
 * the HUD fragments and, for a drone, that take-off and landing reach the controller's state and
 * swap the button's icon. The other tests call ARPiloting and ARPilotingMultiFragmentController
 * directly with a bundle built by extras. They check which fragments each family gets, when the
 * page is offered, its language id and the action taken after a disconnect.
 */
package com.renrinix.freeflight3.ARPiloting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.intState;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;

import android.os.Bundle;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARFragment.ARFRAGMENT_ACTION_ENUM;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.video.ARVideoViewController;
import com.renrinix.freeflight3.device.jumpingsumo.JumpingSumoHUD;
import com.renrinix.freeflight3.device.jumpingsumo.JumpingSumoJoystickController;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHUD;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHUDBackground;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHydrofoilJoystickController;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.generic.ARLightController;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The piloting page builds the HUD of the product the drawer's device bundle names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARPilotingTest
{
    /**
     * Key under which extras stores the device service. The factory reads the service from this
     * key, so shouldVisible is true only when the bundle carries it.
     */
    private static final String SERVICE_KEY = "com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey";

    /**
     * Name of the notification whose bundle holds the flying state. intState reads it under the
     * StateKey suffix.
     */
    private static final String FLYING = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";

    private PilotingScreen screen;

    /**
     * screen stays null in the tests that never start the app, so only a screen that was opened is
     * closed.
     */
    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
    }

    private static Bundle extras(ARDISCOVERY_PRODUCT_ENUM product)
    {
        Bundle extras = new Bundle();
        // The product id comes from ARDiscoveryService.getProductID, so the factory sees the same
        // number that discovery reports for that product.
        extras.putParcelable(SERVICE_KEY, new ARDiscoveryDeviceService("device", null, ARDiscoveryService.getProductID(product)));
        return extras;
    }

    @Test
    public void drivingPageOfTheConnectedRobotShowsItsHud()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        assertTrue(screen.main.getCenterFragment() instanceof ARPilotingMultiFragmentController);
        // For the JumpingSumo product, its own HUD and the generic HUD are visible, and no
        // MiniDrone HUD exists anywhere in the fragment tree.
        assertTrue(screen.find(JumpingSumoHUD.class).isVisible());
        assertTrue(screen.find(ARGenericHUD.class).isVisible());
        assertNull(screen.find(MiniDroneHUD.class));
    }

    @Test
    public void droneThatDiscoveryListsTakesOffAndLandsFromItsPilotingPage()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_BEBOP_2", "Drone1", "Piloting");
        final ARLabel battery = (ARLabel) screen.main.findViewById(R.id.ghud_batterylevellabel);
        // Waits for the first battery report, which also shows that the controller is answering.
        assertTrue(screen.await(() -> "100 %".equals(battery.getText().toString())));
        final View takeOff = screen.main.findViewById(R.id.d3hud_takeoffbutton);
        // The drone's flying state comes back on the button: landing once it hovers, take-off once landed.
        screen.click(takeOff);
        // Waits for the controller's flying state first and then for the button, because the icon
        // follows the notification.
        assertTrue(screen.await(() -> intState(screen.main.getDeviceController(), FLYING, "StateKey") == 2));
        assertTrue(screen.await(() -> resourceOf(takeOff.getBackground()) == R.drawable.common_icn_landing && takeOff.isEnabled()));
        // Second press on the same view, which now shows the landing icon.
        screen.click(takeOff);
        assertTrue(screen.await(() -> resourceOf(takeOff.getBackground()) == R.drawable.common_icn_takeoff && takeOff.isEnabled()));
    }

    @Test
    public void eachFamilyGetsItsOwnFragments()
    {
        ARPiloting factory = new ARPiloting();

        // JS_EVO_LIGHT is in the JumpingSumo family: it gets video and light controllers and no
        // HUD background.
        MultiFragmentController robot = factory.instantiateMultiLayerFragment(extras(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT));
        assertTrue(robot.getFragmentWithTag("device_hud") instanceof JumpingSumoHUD);
        assertTrue(robot.getFragmentWithTag("joystick_controller") instanceof JumpingSumoJoystickController);
        assertTrue(robot.getFragmentWithTag("video_controller") instanceof ARVideoViewController);
        assertTrue(robot.getFragmentWithTag("light_controller") instanceof ARLightController);
        assertFalse(robot.containsFragmentWithTag("hud_background"));

        // The hydrofoil gets the minidrone HUD with its background and the hydrofoil joystick, but
        // no video or light controller.
        MultiFragmentController drone = factory.instantiateMultiLayerFragment(extras(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL));
        assertTrue(drone.getFragmentWithTag("device_hud") instanceof MiniDroneHUD);
        assertTrue(drone.getFragmentWithTag("joystick_controller") instanceof MiniDroneHydrofoilJoystickController);
        assertTrue(drone.getFragmentWithTag("hud_background") instanceof MiniDroneHUDBackground);
        assertFalse(drone.containsFragmentWithTag("video_controller"));
        assertFalse(drone.containsFragmentWithTag("light_controller"));
    }

    @Test
    public void pageIsOfferedOnlyWithADeviceAndNamedAfterItsFamily()
    {
        ARPiloting factory = new ARPiloting();
        // Both an empty bundle and null hide the page, so a device service must be present.
        assertFalse(factory.shouldVisible(new Bundle()));
        assertFalse(factory.shouldVisible(null));
        assertTrue(factory.shouldVisible(extras(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE)));
        // The language id depends on the family: the JumpingSumo variant and the minidrone variant
        // get different ids, and null gives "0".
        assertEquals("PI000001", factory.LangId(extras(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE)));
        assertEquals("PI000000", factory.LangId(extras(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK)));
        assertEquals("0", factory.LangId(null));
    }

    @Test
    public void lostLinkAsksToReconnectWhileLeavingGoesBack()
    {
        ARPilotingMultiFragmentController page = new ARPilotingMultiFragmentController();
        // The flag alone decides the action: true gives go-back and false gives reconnect. The
        // page is not attached to any activity here.
        assertEquals(ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_GO_BACK, page.executeActionOnDisconnect(true));
        assertEquals(ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_RECONNECT_ON_DISCONNECT, page.executeActionOnDisconnect(false));
    }
}
