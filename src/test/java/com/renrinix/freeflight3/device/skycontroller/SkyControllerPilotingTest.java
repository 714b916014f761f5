/*
 * Pilots a drone with a SkyController in two setups: the phone steering the drone reached through
 * a SkyController, and the app on the SkyController opening the drone it connects to. Each test
 * sets the "arsdk.standin.device" system property before building its DroneScreen, because the
 * screen picks the device it connects to from it. Views and keys are then driven, and the outcome
 * is polled through await. DroneScreen.intState reads notification values, and resourceOf maps
 * view backgrounds to drawable ids.
 */
package com.renrinix.freeflight3.device.skycontroller;

import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.intState;
import static com.renrinix.freeflight3.device.ardrone3.DroneScreen.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.ARCalibration.ARSkyCalibrationFragment;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3Layer;
import com.renrinix.freeflight3.device.ardrone3.Drone3Radar;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.skycontroller.ARDrone3SkyControllerSettingsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A drone piloted through a SkyController: the stand-in SkyController and the drone behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SkyControllerPilotingTest
{
    /**
     * Notification names. A value lives in the bundle under the name, at the name plus a suffix
     * such as "StateKey" or "SsidKey".
     */
    private static final String FLYING = "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification";
    private static final String SSID = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification";

    /**
     * Assigned inside each test, so tearDown checks it for null in case building the screen
     * failed.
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
    public void droneBehindTheSkyControllerIsPilotedFromThePhoneAndTheSkyControllerIsSetAndCalibrated() throws Exception
    {
        // Set first, because the device chosen depends on this property when the screen is built.
        System.setProperty("arsdk.standin.device", "SkyController");
        screen = new DroneScreen();
        // Selecting the SkyController product still returns the drone's controller, hence the
        // cast. The SkyController's own controller comes from the main activity just after.
        final ARDrone3DeviceController drone = (ARDrone3DeviceController) screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER);
        final DeviceController sky = screen.main.getSkyControllerDeviceController();
        assertNotNull(sky);
        screen.openPiloting();

        // The HUD shows the drone with the SkyController's battery and the radar it brings.
        assertTrue(screen.find(ARDrone3HUD.class).isVisible());
        // The radar is asserted only to exist here.
        assertNotNull(screen.find(Drone3Radar.class));
        final View layer = screen.find(ARDrone3Layer.class).getView();
        final ARLabel skyBattery = (ARLabel) layer.findViewById(R.id.skycontroller_batterylevel_label);
        assertTrue(skyBattery.getText().toString(), screen.await(() -> "100 %".equals(skyBattery.getText().toString())));

        // The SkyController pilots until the phone takes the controls, then the phone takes off.
        final View copilot = layer.findViewById(R.id.d3hud_switchcopilotbutton);
        final View takeOff = layer.findViewById(R.id.d3hud_takeoffbutton);
        // The copiloting "on" icon at the start means the SkyController holds the controls.
        assertEquals(R.drawable.product_0903_icn_copiloting_on, resourceOf(copilot.getBackground()));
        copilot.performClick();
        // Take-off becomes enabled only once the phone holds the controls, so the icon change and
        // the enabled button are awaited together.
        assertTrue(screen.await(() -> resourceOf(copilot.getBackground()) == R.drawable.product_0903_icn_copiloting_off && takeOff.isEnabled()));
        takeOff.performClick();
        // Taking off is done once the drone reports flying state 2 and the button shows the
        // landing icon.
        assertTrue(screen.await(() -> intState(drone, FLYING, "StateKey") == 2 && resourceOf(takeOff.getBackground()) == R.drawable.common_icn_landing));

        // The SkyController's settings show its access point name, and a new one comes back from it.
        final ARDrone3SkyControllerSettingsPage page = screen.settingsPage(ARDrone3SkyControllerSettingsPage.class);
        // The SSID field fills in only after the SkyController reports its access point name, so
        // it is polled next.
        final EditText ssid = (EditText) page.getView().findViewById(R.id.wifi_ssid_edit);
        assertTrue(screen.await(() -> "SkyController_standin".equals(ssid.getText().toString())));
        ssid.setText("Pilot AP");
        // The Done action triggers the send. The new name must first arrive in the SkyController's
        // dictionary and then come back into the field.
        ssid.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(screen.await(() -> "Pilot AP".equals(sky.getNotificationDictionary().getBundle(SSID).getString(SSID + "SsidKey"))));
        assertTrue(screen.await(() -> "Pilot AP".equals(ssid.getText().toString())));

        // Calibration of the SkyController: it reports its compass already calibrated on every axis.
        page.getView().findViewById(R.id.bdss_calibratebutton).performClick();
        // The fragment can exist before its view has been created, so both are checked before the
        // view is used.
        assertTrue(screen.await(() -> screen.find(ARSkyCalibrationFragment.class) != null && screen.find(ARSkyCalibrationFragment.class).getView() != null));
        final View calibration = screen.find(ARSkyCalibrationFragment.class).getView();
        final ARLabel text = (ARLabel) calibration.findViewById(R.id.text);
        // The label is compared with the string resource, and the message shows the text actually
        // found.
        assertTrue(text.getText().toString(), screen.await(() -> screen.main.getString(R.string.CA000018).equals(text.getText().toString())));
        // A delta of 0 requires the X axis progress to be exactly 100.
        assertEquals(100, ((ARProgressBar) calibration.findViewById(R.id.progressBar_x)).getProgress(), 0);
    }

    @Test
    public void appOnTheSkyControllerOpensThePilotingOfTheDroneItConnectsToAndItsKeysFlyAndTakeAPhoto() throws Exception
    {
        // This test connects to the drone directly, so the property names the drone instead of the
        // SkyController.
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen(true);
        // The controller selected here is the drone's, and flying states are read from it.
        final DeviceController drone = screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        // The welcome page turns its first tile to the drone's video and opens the piloting at once.
        assertTrue(screen.await(() -> screen.find(ARDrone3HUD.class) != null && screen.find(ARDrone3HUD.class).isVisible()));

        // The take-off key takes off, then lands.
        key(KeyEvent.KEYCODE_BUTTON_Z);
        // Flying state 2 after the first press and 0 after the second show that one key both takes
        // off and lands.
        assertTrue(screen.await(() -> intState(drone, FLYING, "StateKey") == 2));
        key(KeyEvent.KEYCODE_BUTTON_Z);
        assertTrue(screen.await(() -> intState(drone, FLYING, "StateKey") == 0));

        // The photo key: the drone reports the picture taken (the SkyController plays its sound where it can).
        final ARGenericHUD generic = screen.find(ARGenericHUD.class);
        // Awaits both the saved-media flag and the photo button being enabled again after the
        // shot.
        key(KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(screen.await(() -> DroneScreen.mediaSaved(generic) && generic.isEnablePhoto()));
    }

    private void key(int code)
    {
        // A down event followed by an up event makes one key press, dispatched through the main
        // activity as hardware keys would be.
        screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
