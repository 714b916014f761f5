/*
 * Runs the fixed wing's piloting HUD through DroneScreen, with the "arsdk.standin.device" property
 * set to "ARDrone3" in every test. It repeats the take-off, photo and max-tilt checks made for the
 * quadcopter. It also checks that the HUD is resumed again after the activity pauses and resumes
 * on a screen built with DroneScreen(true), and that the flat-trim button turns off on a click and
 * comes back on the plane's answer. tearDown closes the screen when one was built, which clears
 * the property.
 */
package com.renrinix.freeflight3.device.fixedwing;

import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.intState;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.mediaSaved;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.fixedwing.FixedWingPilotingSettingsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed wing's piloting screen with the real controller and the stand-in plane (ARDrone3 commands). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FixedWingHUDTest
{
    /**
     * Same bundle names as the quadcopter test: the plane's state is read under the ARDrone3
     * controller's notification names.
     */
    private static final String FLYING = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
    private static final String MAX_TILT = "ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification";

    /**
     * Null if a test fails before building it; tearDown checks for that.
     */
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
    }

    @Test
    public void hudShowsThePlaneThatTakesOffTakesAPhotoAndChangesItsSettings() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        // The plane chosen as in the drawer: the connection manager starts its controller.
        final FixedWingDeviceController plane = (FixedWingDeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
        screen.openPiloting();

        assertTrue(screen.find(FixedWingHUD.class).isVisible());
        final ARGenericHUD generic = screen.find(ARGenericHUD.class);
        final ARLabel battery = (ARLabel) generic.getView().findViewById(R.id.ghud_batterylevellabel);
        assertTrue(battery.getText().toString(), screen.await(() -> "100 %".equals(battery.getText().toString())));
        final View takeOff = screen.find(FixedWingLayer.class).getView().findViewById(R.id.d3hud_takeoffbutton);
        // The button starts with the take-off icon, compared by resource id.
        assertEquals(R.drawable.common_icn_takeoff, resourceOf(takeOff.getBackground()));

        // Take-off from the phone's own button, the pilot's with no SkyController: the plane
        // answers taking off then hovering, and the button turns to landing.
        assertTrue(screen.await(takeOff::isEnabled));
        // The click is made only after the button is enabled, the state in which a user could
        // press it.
        takeOff.performClick();
        // Polls the plane's FLYING bundle until "StateKey" holds 2.
        assertTrue(screen.await(() -> intState(plane, FLYING, "StateKey") == 2));
        // Unlike the quadcopter test, this waits only for the landing icon and does not check the
        // enabled state.
        assertTrue(screen.await(() -> resourceOf(takeOff.getBackground()) == R.drawable.common_icn_landing));

        assertFalse(mediaSaved(generic));
        generic.getView().findViewById(R.id.ghud_photobutton).performClick();
        // Both the saved-media flag and a usable photo button are needed.
        assertTrue(screen.await(() -> mediaSaved(generic) && generic.isEnablePhoto()));

        final ARCircularSlider tilt = (ARCircularSlider) screen.settingsPage(FixedWingPilotingSettingsPage.class).getView().findViewById(R.id.bdps_maxangleslider);
        // The plane reports 15f first; the new value 25f is set below.
        assertTrue(screen.await(() -> tilt.isEnabled() && tilt.getCurrentValue() == 15f));
        tilt.setValue(25f);
        tilt.getOnEditionListener().onEditionEnd(tilt);
        // The device's answer is checked first, then the slider showing it.
        assertTrue(screen.await(() -> plane.getNotificationDictionary().getBundle(MAX_TILT).getFloat(MAX_TILT + "CurrentKey") == 25f));
        assertTrue(screen.await(() -> tilt.isEnabled() && tilt.getCurrentValue() == 25f));
    }

    @Test
    public void hudOnTheSkyControllerComesBackAfterAPause() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        // DroneScreen(true) sets the build model before the app starts.
        screen = new DroneScreen(true);
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
        screen.openPiloting();
        // Resumed before the pause, so the later check shows a return and not an unchanged state.
        assertTrue(screen.find(FixedWingHUD.class).isResumed());

        // The pause ends the thread that moves the camera from the sticks; the resume starts one again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen.main);
        screen.app.idle();
        // 200 ms for the ended thread to stop before the resume starts another.
        Thread.sleep(200);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen.main);
        screen.app.idle();
        assertTrue(screen.find(FixedWingHUD.class).isResumed());
    }

    @Test
    public void flatTrimButtonComesBackWhenThePlaneHasTrimmed() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
        screen.openPiloting();
        // The flat-trim button lives on the piloting settings page, so that page is opened and
        // swiped to first.
        final View flatTrim = screen.settingsPage(FixedWingPilotingSettingsPage.class).getView().findViewById(R.id.bdss_flattrimbutton);
        assertTrue(screen.await(flatTrim::isEnabled));

        // Waits for the plane's answer, which carries the flat trim alone.
        flatTrim.performClick();
        // Checked at once after the click, with no wait: the button turns off as soon as it is
        // clicked.
        assertFalse(flatTrim.isEnabled());
        // Comes back on only after the plane answers.
        assertTrue(screen.await(flatTrim::isEnabled));
    }
}
