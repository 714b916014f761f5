/*
 * Tests the drone's magnetometer calibration screen. Each test sets the system property naming the
 * ARDrone3 device, builds a DroneScreen, selects the drone product to get its device controller,
 * opens piloting and presses the calibrate button on the flight settings page. The first test
 * starts calibration and expects the X, Y and Z steps in turn, each with its axis icon marked
 * current, then the screen closing and the drone reporting calibration not started. The second
 * takes off first, expects only landing to be offered, then sends an emergency and expects
 * calibration to be offered once the drone reports landed.
 */
package com.renrinix.freeflight3.ARCalibration;

import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3FlightSettingsPage;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drone's magnetometer calibration, opened from its settings, against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARDrone3CalibrationTest
{
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        // screen stays null when the test failed before building it.
        if (screen != null)
        {
            screen.close();
        }
    }

    @Test
    public void calibrationShowsEachAxisTheDroneAsksForThenCloses() throws Exception
    {
        // Set before the DroneScreen is built, so the property is in place for everything that
        // construction starts.
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        final ARDrone3DeviceController drone = (ARDrone3DeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        final MultiFragmentController piloting = screen.openPiloting();
        screen.settingsPage(ARDrone3FlightSettingsPage.class).getView().findViewById(com.renrinix.freeflight3.piloting.R.id.bdss_calibratebutton).performClick();
        // The fragment and its view appear after the click, so both are polled before the view is
        // used.
        assertTrue(screen.await(() -> screen.find(ARDrone3CalibrationFragment.class) != null && screen.find(ARDrone3CalibrationFragment.class).getView() != null));

        View view = screen.find(ARDrone3CalibrationFragment.class).getView();
        final TextView text = (TextView) view.findViewById(R.id.text);
        View calibrate = view.findViewById(R.id.calibrate_button);
        // Before calibration starts, the text is the screen's first instruction and the calibrate
        // button is shown.
        assertTrue(screen.await(() -> screen.main.getString(R.string.CA000002).equals(text.getText().toString())));
        assertEquals(View.VISIBLE, calibrate.getVisibility());

        // The drone asks for the X, then the Y, then the Z axis: each is shown as the current one.
        calibrate.performClick();
        final int[] axes = {R.id.x_checkbox, R.id.y_checkbox, R.id.z_checkbox};
        final int[] steps = {R.string.CA000009, R.string.CA000010, R.string.CA000011};
        // axes and steps are paired by index; each wait needs the step's text and the current icon
        // on its axis together, so a step is not passed while the icon lags.
        for (int i = 0; i < 3; i++)
        {
            final ARImageView axis = (ARImageView) view.findViewById(axes[i]);
            final String step = screen.main.getString(steps[i]);
            // resourceOf gives the drawable's resource id for comparing with the current icon; the
            // step text is the assertion message.
            assertTrue(step, screen.await(() -> step.equals(text.getText().toString()) && resourceOf(axis.getImageDrawable()) == R.drawable.common_icn_current));
        }
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottomaxes).getVisibility());

        // All axes calibrated: the screen closes itself.
        assertTrue(screen.await(() -> !piloting.containsFragmentWithTag(ARDrone3CalibrationFragment.CALIBRATION_DRONE3_MFC_TAG)));
        // The drone's last calibration-started notification carries 0 under its started key.
        assertEquals(0, drone.getNotificationDictionary().getBundle("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotification")
                .getByte("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotificationStartedKey"));
    }

    @Test
    public void calibrationOpenedInFlightOffersLandingThenCalibrateOnceLandedFromAnEmergency() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        final ARDrone3DeviceController drone = (ARDrone3DeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        drone.userRequestedTakeOff();
        // hovering
        assertTrue(screen.await(() -> DroneScreen.intState(drone, "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification", "StateKey") == 2));
        screen.settingsPage(ARDrone3FlightSettingsPage.class).getView().findViewById(com.renrinix.freeflight3.piloting.R.id.bdss_calibratebutton).performClick();
        assertTrue(screen.await(() -> screen.find(ARDrone3CalibrationFragment.class) != null && screen.find(ARDrone3CalibrationFragment.class).getView() != null));
        View view = screen.find(ARDrone3CalibrationFragment.class).getView();
        final View calibrate = view.findViewById(R.id.calibrate_button);
        final View landing = view.findViewById(R.id.landing_button);
        // Opened while the drone flies: landing is offered, calibrating is not.
        screen.app.idleFor(500);
        assertEquals(View.VISIBLE, landing.getVisibility());
        // INVISIBLE rather than GONE: the calibrate button keeps its place while it is hidden.
        assertEquals(View.INVISIBLE, calibrate.getVisibility());
        // The emergency stops the motors: the drone reports landed without landing first.
        drone.userRequestedEmergency();
        // Once landed, calibrate is shown and landing is removed, taking no space.
        assertTrue(screen.await(() -> calibrate.getVisibility() == View.VISIBLE && landing.getVisibility() == View.GONE));
    }
}
