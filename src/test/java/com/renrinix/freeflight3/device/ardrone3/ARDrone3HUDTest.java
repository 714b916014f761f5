/*
 * Drives the quadcopter's piloting screen end to end through DroneScreen. Each test names the
 * device in a system property, builds the screen, selects the product and opens piloting, then
 * acts on real views. It checks both the views and what the device controller holds. The drone's
 * answers come later, so every check of them goes through screen.await, whose result is asserted.
 * Controller state is read from its notification dictionary, or from private fields by reflection,
 * and tearDown closes the screen after each test.
 */
package com.renrinix.freeflight3.device.ardrone3;

import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.intState;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.mediaSaved;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceControllerAndLibARCommands;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3GPSSettingsPage;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3PilotingSettingsPage;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3VideoSettingsPage;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The quadcopter's piloting screen with the real controller and the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARDrone3HUDTest
{
    /**
     * These are notification names. A value inside each bundle is read under the name plus a key
     * suffix, such as FLYING plus "StateKey" or MAX_TILT plus "CurrentKey".
     */
    private static final String FLYING = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
    private static final String MAX_TILT = "ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification";

    /**
     * Each test sets this field. JUnit makes a new instance per test, so the field stays null if
     * the DroneScreen constructor throws.
     */
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        // Skips the close for a test that failed before the screen was built.
        if (screen != null)
        {
            screen.close();
        }
    }

    @Test
    public void hudShowsTheDroneThatTakesOffTakesAPhotoAndChangesItsSettings() throws Exception
    {
        // Set before DroneScreen is constructed, so the device choice is in place when the screen
        // starts.
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        // The returned controller is cast, so a controller of any other type ends the test here
        // with a ClassCastException.
        final ARDrone3DeviceController drone = (ARDrone3DeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();

        assertTrue(screen.find(ARDrone3HUD.class).isVisible());
        final ARGenericHUD generic = screen.find(ARGenericHUD.class);
        final ARLabel battery = (ARLabel) generic.getView().findViewById(R.id.ghud_batterylevellabel);
        // The current label text is the failure message, so a timeout shows what the HUD displayed
        // instead of "100 %".
        assertTrue(battery.getText().toString(), screen.await(() -> "100 %".equals(battery.getText().toString())));
        final View takeOff = screen.find(ARDrone3Layer.class).getView().findViewById(R.id.d3hud_takeoffbutton);
        // resourceOf maps the background drawable back to a resource id, so the icon can be
        // compared with R.drawable constants.
        assertEquals(R.drawable.common_icn_takeoff, resourceOf(takeOff.getBackground()));

        // Take-off: the drone answers taking off then hovering, and the button turns to landing.
        takeOff.performClick();
        // intState reads the controller's flying-state bundle under FLYING plus "StateKey", and
        // the wait ends once that value is 2.
        assertTrue(screen.await(() -> intState(drone, FLYING, "StateKey") == 2));
        // The icon and the enabled state are tested in the same poll, so neither passes the wait
        // alone.
        assertTrue(screen.await(() -> resourceOf(takeOff.getBackground()) == R.drawable.common_icn_landing && takeOff.isEnabled()));

        // A photo: the drone reports it taken and the HUD counts a media saved in this flight.
        assertFalse(mediaSaved(generic));
        generic.getView().findViewById(R.id.ghud_photobutton).performClick();
        // mediaSaved was false before the click, so true here can only come from this photo, and
        // the photo control must be enabled again as well.
        assertTrue(screen.await(() -> mediaSaved(generic) && generic.isEnablePhoto()));

        // Settings: the piloting page shows the drone's max tilt, and a new one comes back from it.
        final ARCircularSlider tilt = (ARCircularSlider) screen.settingsPage(ARDrone3PilotingSettingsPage.class).getView().findViewById(R.id.bdps_maxangleslider);
        assertTrue(screen.await(() -> tilt.isEnabled() && tilt.getCurrentValue() == 15f));
        // This only changes the slider's value; ending the edition through its listener on the
        // next line is the step the test uses to send it.
        tilt.setValue(20f);
        tilt.getOnEditionListener().onEditionEnd(tilt);
        // The drone's echo is read from the controller's notification dictionary under MAX_TILT
        // plus "CurrentKey", then the slider must be enabled again at 20.
        assertTrue(screen.await(() -> drone.getNotificationDictionary().getBundle(MAX_TILT).getFloat(MAX_TILT + "CurrentKey") == 20f));
        assertTrue(screen.await(() -> tilt.isEnabled() && tilt.getCurrentValue() == 20f));
    }

    @Test
    public void settingsWhoseViewIsMadeAgainKeepATitleForEachPage() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        // The drone's video settings add their page to the pages and titles.
        screen.settingsPage(ARDrone3VideoSettingsPage.class);
        final ARDrone3SettingsViewPager settings = screen.find(ARDrone3SettingsViewPager.class);
        // Copied into a new list so the snapshot keeps the titles from before the view is remade,
        // even if getPageTitles returns a list that later changes.
        final List<String> titles = new ArrayList<>(settings.getPageTitles());

        // The view made again, as on a return from the back stack: the same pages under the same titles.
        settings.getFragmentManager().beginTransaction().detach(settings).commitNow();
        settings.getFragmentManager().beginTransaction().attach(settings).commitNow();
        // Runs pending main-looper work, so anything posted while the view was rebuilt finishes
        // before the checks.
        screen.app.idle();
        assertEquals(titles, settings.getPageTitles());
        final ViewPager pages = (ViewPager) settings.getView().findViewById(R.id.gsvp_viewPager);
        // The infinite adapter's real count is its number of distinct pages. Matching the title
        // count, for example four titles and four pages, shows the rebuilt view neither lost nor
        // repeated a page.
        assertEquals(titles.size(), ((ARInfiniteViewPagerAdapter) pages.getAdapter()).getRealCount());
    }

    @Test
    public void gpsPageShowsTheFixAgainWhenSwipedBackTo() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        // The drone has no fix. Two pages away the pager drops the page's view, and makes it again
        // on the way back.
        ARDrone3GPSSettingsPage gps = screen.settingsPage(ARDrone3GPSSettingsPage.class);
        // gpsIcon is called on each poll, so after a rebuild the icon is looked up in the page's
        // new view, not the dropped one.
        assertTrue(screen.await(() -> resourceOf(gpsIcon(gps).getImageDrawable()) == R.drawable.common_icn_error));
        ViewPager pages = (ViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        int gpsPage = pages.getCurrentItem();
        // Passing false turns off smooth scrolling, so the page changes at once and idle only has
        // to settle the pager.
        pages.setCurrentItem(gpsPage + 2, false);
        screen.app.idle();
        pages.setCurrentItem(gpsPage, false);
        screen.app.idle();
        assertTrue(screen.await(() -> resourceOf(gpsIcon(gps).getImageDrawable()) == R.drawable.common_icn_error));
    }

    @Test
    public void pauseReleasesTheHeldSticksOnTheDrone() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        final ARDrone3DeviceController drone = (ARDrone3DeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        // As a joypad: the right stick held forward, the left one up; then piloting pauses.
        ARDrone3JoystickController sticks = screen.find(ARDrone3JoystickController.class);
        // The camera stick is pressed before it moves, as a held stick; the movement stick is
        // moved without a press.
        sticks.onPressed(sticks.getCameraJoystick(), true);
        sticks.onValueChangedInDirection(sticks.getCameraJoystick(), 0.5f, ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL);
        sticks.onValueChangedInDirection(sticks.getMovementJoystick(), 0.5f, ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL);
        // The pause comes while both sticks still hold 0.5, so the zeros checked below can only
        // come from onARPause.
        sticks.onARPause();
        assertEquals(false, piloting(drone, "commandsActive"));
        // field.get boxes the float and Float.equals tells 0f from -0f, so the value must be
        // exactly positive zero.
        assertEquals(0f, piloting(drone, "pitch"));
        assertEquals(0f, piloting(drone, "gaz"));
    }

    /** What the drone's controller loop sends next. */
    private static Object piloting(ARDrone3DeviceController drone, String name) throws Exception
    {
        // getDeclaredField finds only fields declared in that exact class, not inherited ones, so
        // the lookup names the class that declares them; field.get then needs drone to be an
        // instance of it.
        Field field = ARDrone3DeviceControllerAndLibARCommands.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(drone);
    }

    /**
     * The view is fetched on every call, since the pager may give the page a new view.
     */
    private static ARImageView gpsIcon(ARDrone3GPSSettingsPage page)
    {
        return (ARImageView) page.getView().findViewById(R.id.bdgs_gpscheck);
    }
}
