package com.renrinix.freeflight3.settings.fixedwing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed wing's piloting settings page against the stand-in plane (ARDrone3 commands). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FixedWingPilotingSettingsPageTest
{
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
    public void flatTrimButtonComesBackWhenThePlaneHasTrimmed() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
        screen.openPiloting();
        final View flatTrim = screen.settingsPage(FixedWingPilotingSettingsPage.class).getView().findViewById(R.id.bdss_flattrimbutton);
        assertTrue(screen.await(flatTrim::isEnabled));

        // Waits for the plane's answer, which carries the flat trim alone.
        flatTrim.performClick();
        assertFalse(flatTrim.isEnabled());
        assertTrue(screen.await(flatTrim::isEnabled));
    }
}
