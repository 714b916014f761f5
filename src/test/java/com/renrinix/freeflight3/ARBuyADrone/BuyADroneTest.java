/*
 * Checks that "Buy a drone" on the information screen starts a view intent for the store's page,
 * and only when an activity can handle it. installBrowser registers an activity whose filter takes
 * VIEW intents with the default category and http data in Robolectric's package manager; without
 * it nothing is started. Both tests also check that the center fragment is still the welcome
 * screen.
 */
package com.renrinix.freeflight3.ARBuyADrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.ARWelcome.ARWelcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Buy a drone opens the store in the phone's browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BuyADroneTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets its own screen, closed in
     * tearDown.
     */
    private final InformationsScreen screen = new InformationsScreen();

    @After
    public void tearDown()
    {
        screen.close();
    }

    /** A browser on the phone: an activity that views http pages. */
    public static void installBrowser(InformationsScreen screen)
    {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Android matches an implicit intent passed to startActivity only with filters that hold
        // CATEGORY_DEFAULT, so without it this browser would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // The activity is added before the filter that is attached to it.
        shadowOf(screen.context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void opensTheStoreInTheBrowser()
    {
        installBrowser(screen);
        screen.choose("Buy a drone");
        // getNextStartedActivity takes the next intent the activity started, or null when none was
        // started.
        Intent opened = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.dronestore.example/buy-drone/", opened.getDataString());
        // The app's own screen stays as it was.
        assertTrue(screen.main.getCenterFragment() instanceof ARWelcome);
    }

    @Test
    public void withoutABrowserNothingOpens()
    {
        screen.choose("Buy a drone");
        assertNull(shadowOf(screen.main).getNextStartedActivity());
        assertTrue(screen.main.getCenterFragment() instanceof ARWelcome);
    }
}
