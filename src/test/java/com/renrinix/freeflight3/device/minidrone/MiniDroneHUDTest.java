/*
 * Drives the minidrone's piloting screen through PilotingScreen: setUp opens the drone's piloting
 * page before each test and tearDown closes it. Tests click real views and await the drone's
 * answers in the controller's notification dictionary. Others change the stored piloting
 * preferences and then call the HUD's change handlers. Activity and application open the
 * preference file by the same name, so a value written before the screen opens is there when the
 * HUD opens.
 */
package com.renrinix.freeflight3.device.minidrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARPiloting.PilotingScreen;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingSettingsPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The minidrone's piloting screen against the stand-in drone, from the drawer's device and page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MiniDroneHUDTest
{
    private PilotingScreen screen;

    @Before
    public void setUp()
    {
        // There is one screen per test. A test that needs different start-up preferences closes
        // this one and opens another.
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_MINIDRONE", "Drone1", "Piloting");
    }

    @After
    public void tearDown()
    {
        screen.close();
    }

    private ARButton button(int id)
    {
        return (ARButton) screen.main.findViewById(id);
    }

    /** The flying state the drone last reported (2: hovering). */
    private int flyingState()
    {
        String key = "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification";
        // getBundle returns null for a missing key, so this helper is only called inside await
        // after the take-off click.
        return screen.main.getDeviceController().getNotificationDictionary().getBundle(key).getInt(key + "StateKey");
    }

    @Test
    public void hudShowsTheDroneAndFliesIt()
    {
        final ARLabel battery = (ARLabel) screen.main.findViewById(R.id.ghud_batterylevellabel);
        assertTrue(screen.texts().toString(), screen.await(() -> "100 %".equals(battery.getText().toString())));
        final ARButton takeOff = button(R.id.mdhud_takeoffbutton);
        // The button's text is the state the HUD shows: "Take off" on the ground, "Land" once
        // flying.
        assertEquals("Take off", takeOff.getText());

        // The drone answers the take-off with its flying state, and the button then lands it.
        screen.click(takeOff);
        // The label and the reported state are awaited separately, so they may arrive in either
        // order.
        assertTrue(screen.await(() -> "Land".equals(takeOff.getText())));
        assertTrue(screen.await(() -> flyingState() == 2));
        // The same button now lands the drone, and awaiting "Take off" again completes the round
        // trip.
        screen.click(takeOff);
        assertTrue(screen.await(() -> "Take off".equals(takeOff.getText())));
    }

    @Test
    public void photoIsRememberedAsLastMediaWhenLeaving()
    {
        // Robolectric draws nothing: the background's preview gets its surface as on a screen.
        TextureView preview = (TextureView) screen.main.findViewById(R.id.surface_view);
        // The listener is called by hand with texture name 0 and a 1 by 1 size. The HUD must
        // already have set the listener for this call to work.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        // The flag is reset first so that only this photo can make the later read true.
        LastMedia.saveHasSavedMediaInLastFlight(screen.main, false);
        screen.click(button(R.id.ghud_photobutton));
        // The drone answers the picture a moment later.
        screen.waitFor(1500);
        screen.click(button(R.id.ghud_backbutton));
        // Read after the back button, so the flag must already be stored by the time piloting is
        // left.
        assertTrue(LastMedia.hasSavedMediaInLastFlight(screen.main));
    }

    @Test
    public void recordButtonOnlyInJoypadModeWithThePhoneCamera()
    {
        MiniDroneHUD hud = screen.find(MiniDroneHUD.class);
        View record = screen.main.findViewById(R.id.ghud_recordbutton);
        // This is the file the HUD reads, so edits made here reach it once its change handler is
        // called.
        SharedPreferences prefs = screen.main.getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // By default the drone is piloted as a joypad, without the phone camera.
        assertEquals(View.GONE, record.getVisibility());

        // commit writes synchronously, so the value is stored before the handler reads it.
        prefs.edit().putBoolean(MinidronePilotingSettings.MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY, true).commit();
        hud.videoPreviewEnabledSettingsChanged();
        screen.app.idle();
        // With the preview on and the default type, the record button shows.
        assertEquals(View.VISIBLE, record.getVisibility());

        // The type is stored as the enum's ordinal. With the preview still on, the ACE type hides
        // the button again.
        prefs.edit().putInt(MinidronePilotingSettings.MINIDRONE_PILOTING_TYPE_KEY, MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE.ordinal()).commit();
        hud.pilotingTypeSettingsChanged();
        screen.app.idle();
        assertEquals(View.GONE, record.getVisibility());
        assertEquals(MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE, screen.find(MiniDroneJoystickController.class).getPilotingControllerType());

        // A stored type that is no real type falls back to the default one.
        prefs.edit().putInt(MinidronePilotingSettings.MINIDRONE_PILOTING_TYPE_KEY, MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX.ordinal()).commit();
        // The preview is still on, so once the MAX ordinal falls back, the default type brings the
        // button back as it did before.
        hud.pilotingTypeSettingsChanged();
        screen.app.idle();
        assertEquals(View.VISIBLE, record.getVisibility());
        // The controller's type equals MINIDRONE_PILOTING_DEFAULT_TYPE, so the fallback reached
        // the joysticks too.
        assertEquals(MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE, screen.find(MiniDroneJoystickController.class).getPilotingControllerType());
    }

    @Test
    public void leftHandedPilotGetsTheMovementStickOnTheRight()
    {
        // The handedness is read as the HUD opens, before the joysticks' view may exist.
        screen.close();
        // Written to the application's preference file of the same name while no screen is open,
        // with the key given as a literal.
        RuntimeEnvironment.getApplication().getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", true).commit();
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_MINIDRONE", "Drone1", "Piloting");
        MiniDroneJoystickController joysticks = screen.find(MiniDroneJoystickController.class);
        // getLeft is a view's left edge in its parent, so a larger value puts the movement stick
        // to the right of the command stick.
        assertTrue(joysticks.movementJoystick.getLeft() > joysticks.commandJoystick.getLeft());
    }

    @Test
    public void pilotingSettingsShowTheDroneTiltAndSendTheNewOne()
    {
        screen.click(button(R.id.ghud_settingsbutton));
        final ARCircularSlider tilt = (ARCircularSlider) screen.main.findViewById(R.id.mdps_maxangleslider);
        // The float value is compared within 0.5 of 15.
        assertTrue(screen.await(() -> tilt.isEnabled() && Math.abs(tilt.getCurrentValue() - 15) < 0.5));
        tilt.setValue(20);
        // The ACTION_UP at point 0, 0 with times 0 ends the gesture. The slider must be disabled
        // at once, until the answer enables it again.
        tilt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(tilt.isEnabled());
        assertTrue(screen.await(tilt::isEnabled));
        assertEquals(20, tilt.getCurrentValue(), 0.5);
    }

    @Test
    public void wheelsAreFittedThenTakenOffFromTheSpeedSettings()
    {
        screen.click(button(R.id.ghud_settingsbutton));
        final ViewPager pages = (ViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        // Moves one page right of the page the settings open on.
        pages.setCurrentItem(pages.getCurrentItem() + 1);
        // The drone takes its wheels or none: the box of the speed page switches between the two.
        assertTrue(screen.await(() -> screen.main.findViewById(R.id.mdss_wheelscheckbox) != null && screen.main.findViewById(R.id.mdss_wheelscheckbox).isEnabled()));
        final ARCheckBox wheels = (ARCheckBox) screen.main.findViewById(R.id.mdss_wheelscheckbox);
        assertFalse(wheels.isChecked());
        screen.click(wheels);
        // 1 means wheels, as accessory reads it.
        assertTrue(screen.await(() -> accessory() == 1));
        // The fixed 300 ms wait gives the box time to follow the answer already in the controller.
        screen.waitFor(300);
        assertTrue(wheels.isChecked());
        // The drone still allows a change of accessory, so the box stays usable.
        assertTrue(wheels.isEnabled());
        screen.click(wheels);
        // The second click goes back to 0, no accessory.
        assertTrue(screen.await(() -> accessory() == 0));
        screen.waitFor(300);
        assertFalse(wheels.isChecked());
    }

    /** The accessory the drone last reported fitted (0: none, 1: wheels). */
    private int accessory()
    {
        String key = "DeviceControllerAccessoryStateAccessoryConfigChangedNotification";
        // The same null rule as flyingState applies, so this is read only inside await after a
        // click.
        return screen.main.getDeviceController().getNotificationDictionary().getBundle(key).getInt(key + "NewAccessoryKey");
    }

    @Test
    public void resetMakesThePilotRightHandedAndKeepsIt()
    {
        SharedPreferences prefs = screen.main.getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Written before the settings open, so the piloting page starts with the box checked.
        prefs.edit().putBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", true).commit();
        screen.click(screen.main.findViewById(R.id.ghud_settingsbutton));
        final ARCheckBox leftHanded = (ARCheckBox) screen.find(MiniDronePilotingSettingsPage.class).getView().findViewById(R.id.mdps_lefthandedcheckbox);
        assertTrue(leftHanded.isChecked());

        // The drone answers the reset; the default, right-handed, is shown and stored alike.
        screen.click(screen.main.findViewById(R.id.gsvp_resetbutton));
        // The box is awaited because it changes on the drone's answer; the stored value is then
        // checked at once.
        assertTrue(screen.await(() -> !leftHanded.isChecked()));
        // The default here is true, so a missing key would also fail the test; only a stored false
        // passes.
        assertFalse(prefs.getBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", true));
    }
}
