/*
 * Runs the whole welcome flow in one test on an 800x480dp landscape screen. It checks the tiles
 * first shown, then sets the discovery device list so the next scan finds two devices. It waits
 * for the app to connect to one of them by itself, then chooses the other from the drawer. The
 * welcome page must then change its tiles and let the piloting page open. Each test gets a new
 * harness, and tearDown clears the device list so it does not reach other tests.
 */
package com.renrinix.freeflight3.ARWelcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTIONS_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARPILOTING_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.ConnectionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WelcomeScreenTest
{
    private AppHarness app;

    @Before
    public void setUp()
    {
        app = new AppHarness();
    }

    @After
    public void tearDown()
    {
        app.close();
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
    }

    private static List<String> tiles(MainARActivity main)
    {
        // Collects every text under the center fragment's view in order, so the equality check
        // below also fixes the order of the tiles.
        return AppHarness.texts(main.getCenterFragment().getView());
    }

    private boolean connectedTo(MainARActivity main, String name)
    {
        // All three conditions must hold: the manager's controller has started, its device has
        // that name, and the activity holds that same controller instance. The last one shows the
        // activity took up the connection, not only the manager.
        DeviceController controller = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getDroneDeviceController();
        return controller != null && controller.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED
                && name.equals(controller.getDeviceService().getName()) && main.getDeviceController() == controller;
    }

    @Test
    public void welcomeListsTheDiscoveredDevicesAndConnectsTheOneChosen()
    {
        MainARActivity main = app.start(MainARActivity.class, null);
        assertTrue(main.getCenterFragment() instanceof ARWelcome);
        assertEquals(Arrays.asList("VIDEO DEMO", "ACADEMY", "ROAD PLAN", "HELP", "BUY A DRONE"), tiles(main));

        // The robots are switched on: discovery lists them at its next scan.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, "ARDISCOVERY_PRODUCT_JS:Robot1,ARDISCOVERY_PRODUCT_JS_EVO_RACE:Robot2");

        assertTrue(app.await(() -> AppHarness.drawerRows(main).containsAll(Arrays.asList("Robot1", "Robot2")), 5000));
        // The app connects by itself to a discovered device; the user then chooses the other one.
        assertTrue(app.await(() -> connectedTo(main, "Robot1") || connectedTo(main, "Robot2"), 15000));
        // Which device the app connects to by itself is not fixed, so the one to choose is worked
        // out from the one connected.
        String other = connectedTo(main, "Robot1") ? "Robot2" : "Robot1";
        List<String> rows = AppHarness.drawerRows(main);
        ListView list = (ListView) main.findViewById(R.id.side_menu_listview);
        int position = rows.indexOf(other);
        // The position doubles as the item id here.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(app.await(() -> connectedTo(main, other), 15000));
        assertTrue(main.getDeviceController() instanceof JumpingSumoDeviceController);

        // The welcome screen now shows the robot's tiles, and the piloting page can be opened.
        assertTrue(app.await(() -> tiles(main).contains("DRIVING"), 5000));
        assertTrue(AppHarness.drawerRows(main).contains("Driving"));
        // selectPageInSection reports whether the page could be selected. The idle that follows
        // lets the fragment change run before the center fragment is checked.
        assertTrue(main.getMainNavigationController().selectPageInSection(APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
                APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue()));
        app.idle();
        assertTrue(main.getCenterFragment() instanceof MultiFragmentController);
    }
}
