/*
 * Sets the network country reported by the shadowed TelephonyManager before building an
 * InformationsScreen, so the screen starts with that country. In "us" the test chooses the
 * registration row and checks that an ACTION_VIEW intent opens the registration address. In "fr"
 * it checks that the row is missing from the drawer. Each test closes its screen in a finally
 * block, so a failed assertion still releases the activity.
 */
package com.renrinix.freeflight3.ARUASRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.renrinix.freeflight3.ARBuyADrone.BuyADroneTest;
import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.menusmanager.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Drone registration opens the registration site in the browser, and is listed in the US only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UASRegistrationTest
{
    private static InformationsScreen inCountry(String iso)
    {
        Context context = RuntimeEnvironment.getApplication();
        // This must run before new InformationsScreen(), because the screen is built with the
        // country already in place.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
        return new InformationsScreen();
    }

    @Test
    public void inTheUSItOpensTheRegistrationSite()
    {
        InformationsScreen screen = inCountry("us");
        try
        {
            BuyADroneTest.installBrowser(screen);
            screen.choose("Drone registration");
            // Reads the intent the activity started when the row was chosen.
            Intent opened = shadowOf(screen.main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://www.faa.gov/uas/registration/", opened.getDataString());
        }
        finally
        {
            screen.close();
        }
    }

    @Test
    public void outsideTheUSItIsNotListed()
    {
        InformationsScreen screen = inCountry("fr");
        try
        {
            assertFalse(AppHarness.drawerRows(screen.main).contains("Drone registration"));
            // A row that is always present is checked as well, so the missing row is not explained
            // by an empty drawer.
            assertTrue(AppHarness.drawerRows(screen.main).contains("Legal mentions"));
        }
        finally
        {
            screen.close();
        }
    }
}
