package com.renrinix.freeflight3.settings.minidrone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.freeflight3.ARPiloting.PilotingScreen;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The minidrone's piloting settings page against the stand-in drone, reset from the pager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MiniDroneSettingsResetTest
{
    private static final String LEFT_HANDED = "MINIDRONE_PILOTING_LEFTHANDNESS_KEY";

    private PilotingScreen screen;

    @After
    public void tearDown()
    {
        screen.close();
    }

    @Test
    public void resetMakesThePilotRightHandedAndKeepsIt()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_MINIDRONE", "Drone1", "Piloting");
        SharedPreferences prefs = screen.main.getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(LEFT_HANDED, true).commit();
        screen.click(screen.main.findViewById(R.id.ghud_settingsbutton));
        final ARCheckBox leftHanded = (ARCheckBox) screen.find(MiniDronePilotingSettingsPage.class).getView().findViewById(R.id.mdps_lefthandedcheckbox);
        assertTrue(leftHanded.isChecked());

        // The drone answers the reset; the default, right-handed, is shown and stored alike.
        screen.click(screen.main.findViewById(R.id.gsvp_resetbutton));
        assertTrue(screen.await(() -> !leftHanded.isChecked()));
        assertFalse(prefs.getBoolean(LEFT_HANDED, true));
    }
}
