/*
 * Drives the main activity through its side drawer in an 800 by 480 landscape configuration. Each
 * test gets a fresh AppHarness with MainARActivity started, picks drawer rows by title as a user
 * taps them, and checks which page ends up in the center or which web intent goes out. tearDown
 * closes the harness, so activities and services end before the next test.
 */
package com.renrinix.freeflight3.menusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.renrinix.freeflight3.ARLegalsMentions.ARLegalsMentions;
import com.renrinix.freeflight3.ARWelcome.ARWelcome;
import com.renrinix.freeflight3.arutils.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainNavigationControllerTest
{
    private AppHarness app;
    private MainARActivity main;

    @Before
    public void setUp()
    {
        app = new AppHarness();
        main = app.start(MainARActivity.class, null);
    }

    @After
    public void tearDown()
    {
        app.close();
    }

    /** Chooses a row of the drawer as a user does. */
    private void choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        // indexOf takes the first row with exactly that title, and the assertion message lists all
        // rows on failure.
        int position = rows.indexOf(title);
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(R.id.side_menu_listview);
        // The row's view comes from the adapter, so the click carries a real view, position and id
        // as a tap does; idle then runs the navigation it caused.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }

    @Test
    public void drawerListsTheSectionsAndBackReturnsHome() throws Exception
    {
        // The devices header is named after the app version; single-page sections show no header.
        Context context = RuntimeEnvironment.getApplication();
        // versionName comes from the package info, so the header check follows whatever version
        // the build declares.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        List<String> rows = AppHarness.drawerRows(main);
        assertEquals("RENRINIX PILOT " + version, rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Home", "Academy", "INFORMATIONS", "Help", "Legal mentions", "Buy a drone")));
        // Pages that need a device, a remote controller or a signed-in pilot are not listed.
        assertFalse(rows.toString(), rows.contains("Piloting") || rows.contains("Wi-Fi manager") || rows.contains("Profile"));
        assertTrue(main.getCenterFragment() instanceof ARWelcome);

        choose("Legal mentions");
        assertTrue(main.getCenterFragment() instanceof ARLegalsMentions);
        assertEquals("Legal mentions", main.getTitle().toString());
        // Back from another page returns to the welcome screen.
        main.onBackPressed();
        app.idle();
        assertTrue(main.getCenterFragment() instanceof ARWelcome);
    }

    @Test
    public void everyPageListedOpensItsScreenOrItsWebPage()
    {
        // A browser, for the pages that open a web address.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);

        for (String title : AppHarness.drawerRows(main))
        {
            // Titles equal to their upper-case form are section headers, as drawerRows writes
            // them.
            if (title.equals(title.toUpperCase()) || title.equals("Home"))
            {
                continue; // a section header, or the page each choice returns to
            }
            choose(title);
            // Takes one recorded start, so a web page's intent is checked on the choice that sent
            // it.
            Intent started = shadowOf(main).getNextStartedActivity();
            // A page passes if it replaced the welcome screen or, while staying on it, sent a view
            // intent.
            assertTrue(title, !(main.getCenterFragment() instanceof ARWelcome) || (started != null && Intent.ACTION_VIEW.equals(started.getAction())));
            // Returning Home each time makes every choice start from the welcome screen.
            choose("Home");
        }
    }
}
