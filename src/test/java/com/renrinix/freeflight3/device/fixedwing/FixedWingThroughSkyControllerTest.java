/*
 * Starts the whole app with the device list set through ARDiscoveryService.DEVICES_PROPERTY,
 * giving two entries named Sky1 and Wing1 as "PRODUCT:name" pairs. The test waits for the app's
 * own first connection and for the Sky1 row, then taps that row in the drawer. It then waits until
 * the plane is connected as a started sub-device controller, opens piloting, takes the controls
 * with the copilot button, and takes off and lands. tearDown closes the app if it was built and
 * always clears the property.
 */
package com.renrinix.freeflight3.device.fixedwing;

import static com.renrinix.freeflight3.ARPiloting.PilotingScreen.find;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.intState;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The fixed wing that discovery lists, reached on a phone through the SkyController chosen in the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FixedWingThroughSkyControllerTest
{
    /**
     * Bundle name in the plane controller's notification dictionary; intState reads "StateKey"
     * under it.
     */
    private static final String FLYING = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";

    /**
     * Null until the test builds it; tearDown checks for that.
     */
    private AppHarness app;

    @After
    public void tearDown()
    {
        if (app != null)
        {
            app.close();
        }
        // Cleared even when the app was never built, so the device list does not reach other
        // tests.
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
    }

    @Test
    public void skyControllerRelaysThePlaneWhoseHudGivesThePhoneTheControlsToTakeOffAndLand()
    {
        // Comma-separated PRODUCT_ENUM:name pairs, one per device that discovery lists.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, "ARDISCOVERY_PRODUCT_SKYCONTROLLER:Sky1,ARDISCOVERY_PRODUCT_EVINRUDE:Wing1");
        app = new AppHarness();
        final MainARActivity main = app.start(MainARActivity.class, null);
        // The app connects by itself to a device it finds; the user chooses the SkyController.
        assertTrue(AppHarness.drawerRows(main).toString(), app.await(() -> AppHarness.drawerRows(main).contains("Sky1") && started(main.getDeviceController()), 20000));
        // Taps the Sky1 row as a user would.
        choose(main, "Sky1");

        // The plane connects through the SkyController, as the fixed wing.
        assertTrue(app.await(() -> main.getSkyControllerDeviceController() != null && main.getDeviceController() instanceof FixedWingDeviceController
                && main.getDeviceController().isSubDeviceController() && started(main.getDeviceController()), 20000));
        final DeviceController plane = main.getDeviceController();
        // The service name shows the controller is for Wing1, the plane in the list.
        assertEquals("Wing1", plane.getDeviceService().getName());

        // Its HUD shows the SkyController's battery; the SkyController pilots until the phone takes the controls.
        main.requestPiloting();
        app.idle();
        // find returns null until the HUD exists, so it is checked before isVisible is read.
        assertTrue(app.await(() -> find(main.getCenterFragment(), FixedWingHUD.class) != null && find(main.getCenterFragment(), FixedWingHUD.class).isVisible(), 10000));
        final View layer = find(main.getCenterFragment(), FixedWingLayer.class).getView();
        final ARLabel skyBattery = (ARLabel) layer.findViewById(R.id.skycontroller_batterylevel_label);
        // Within 10000 ms the label must read "100 %"; the failure message shows what it read
        // instead.
        assertTrue(skyBattery.getText().toString(), app.await(() -> "100 %".equals(skyBattery.getText().toString()), 10000));
        final View copilot = layer.findViewById(R.id.d3hud_switchcopilotbutton);
        final View takeOff = layer.findViewById(R.id.d3hud_takeoffbutton);
        // Before the copilot click the button shows its "on" icon and the phone's take-off button
        // is disabled.
        assertEquals(R.drawable.product_0903_icn_copiloting_on, resourceOf(copilot.getBackground()));
        assertFalse(takeOff.isEnabled());
        copilot.performClick();
        // One click must switch the copilot icon to "off" and enable the take-off button.
        assertTrue(app.await(() -> resourceOf(copilot.getBackground()) == R.drawable.product_0903_icn_copiloting_off && takeOff.isEnabled(), 10000));

        // Take-off, then landing, from the phone's button.
        takeOff.performClick();
        // Waits for the FLYING state 2, the landing icon and an enabled button together before the
        // second click.
        assertTrue(app.await(() -> intState(plane, FLYING, "StateKey") == 2 && resourceOf(takeOff.getBackground()) == R.drawable.common_icn_landing && takeOff.isEnabled(), 10000));
        takeOff.performClick();
        // The same button, now showing the landing icon, must bring the state to 0 and the
        // take-off icon back.
        assertTrue(app.await(() -> intState(plane, FLYING, "StateKey") == 0 && resourceOf(takeOff.getBackground()) == R.drawable.common_icn_takeoff, 10000));
    }

    private static boolean started(DeviceController controller)
    {
        // The state comparison handles a null controller, so it can be used inside polls that run
        // before any controller exists.
        return controller != null && controller.getState() == com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED;
    }

    private void choose(MainARActivity main, String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        // The row is found by its visible title in the drawer's list.
        int position = rows.indexOf(title);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // Passes a row view built by the adapter, with the row's position and id, as a tap would
        // pass them to the item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }
}
