/*
 * Checks that the Film my drone row opens the minidrone piloting page when a minidrone is
 * connected, and that the row never appears with a JumpingSumo. Both tests close their screen in
 * finally, so the app is closed even when an assertion fails. The first test goes through
 * PilotingScreen; the second sets the discovery property itself and uses InformationsScreen.
 */
package com.renrinix.freeflight3.ARPilotingFilmMyDrone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.ARPiloting.ARPilotingMultiFragmentController;
import com.renrinix.freeflight3.ARPiloting.PilotingScreen;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.piloting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Film my drone: the minidrone's piloting screen, listed only while a minidrone is connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FilmMyDroneTest
{
    @Test
    public void withAMinidroneItOpensThePilotingScreen()
    {
        PilotingScreen screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_MINIDRONE", "Drone1", "Film my drone");
        try
        {
            assertTrue(screen.page() instanceof ARPilotingMultiFragmentController);
            // The minidrone take-off button exists only if the minidrone HUD was built. On failure
            // the message lists every text on screen.
            assertTrue(screen.texts().toString(), screen.main.findViewById(R.id.mdhud_takeoffbutton) != null);
        }
        finally
        {
            screen.close();
        }
    }

    @Test
    public void itIsNotListedWithoutAMinidrone()
    {
        // The literal property name, set before InformationsScreen is built so that only Robot1 is
        // listed.
        System.setProperty("ardiscovery.devices", "ARDISCOVERY_PRODUCT_JS:Robot1");
        InformationsScreen screen = new InformationsScreen();
        try
        {
            assertFalse(AppHarness.drawerRows(screen.main).contains("Film my drone"));
            screen.connect("Robot1");
            // Driving shows that the JumpingSumo's pages are listed, so the absence check below
            // runs on a connected drawer.
            assertTrue(AppHarness.drawerRows(screen.main).contains("Driving"));
            assertFalse(AppHarness.drawerRows(screen.main).contains("Film my drone"));
        }
        finally
        {
            screen.close();
        }
    }
}
