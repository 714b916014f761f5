/*
 * Robolectric test that opens the settings pages of a drone behind a SkyController from the HUD's
 * settings button, then moves the infinite view pager one page back and one page on. After each
 * move it checks the current index and the title label, and checks that the fragment on show,
 * which shown gets through the adapter at the pager's current item, is visible and has a view.
 */
package com.renrinix.freeflight3.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings pages of a drone behind a SkyController, which loop: before the first page comes the last one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARInfiniteViewPagerTest
{
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        screen.close();
    }

    private static Fragment shown(ARInfiniteViewPager pager)
    {
        return ((ARInfiniteViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void settingsPagesWrapAroundBothWays() throws Exception
    {
        System.setProperty("arsdk.standin.device", "SkyController");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER);
        screen.openPiloting();
        screen.find(ARGenericHUD.class).getView().findViewById(R.id.ghud_settingsbutton).performClick();
        screen.app.idle();

        final ARInfiniteViewPager pager = (ARInfiniteViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        ARLabel title = (ARLabel) screen.main.findViewById(R.id.gsvp_settingsTitle);
        final ARInfiniteViewPagerAdapter adapter = (ARInfiniteViewPagerAdapter) pager.getAdapter();
        // The drone tells its video settings once the pages are shown: their page comes in, and
        // the first page stays on show.
        final int count = 9 + 2 + 1;
        // Waits until the adapter holds all 12 real pages.
        assertTrue(screen.await(() -> adapter.getRealCount() == count));
        // Lets a second of app time pass, so that a late page change would show up before the
        // index is checked.
        screen.app.idleFor(1000);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shown(pager).getUserVisibleHint() && shown(pager).getView() != null);
        String firstTitle = title.getText().toString();

        // One page back from the first shows the last page.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        screen.app.idleFor(1000);
        assertEquals(count - 1, pager.getCurrentItem());
        assertNotEquals(firstTitle, title.getText().toString());
        assertTrue(shown(pager).getUserVisibleHint() && shown(pager).getView() != null);

        // One page on from the last shows the first again.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        screen.app.idleFor(1000);
        assertEquals(0, pager.getCurrentItem());
        // The title matching the one from the start shows that the first page is on show again.
        assertEquals(firstTitle, title.getText().toString());
        assertTrue(shown(pager).getUserVisibleHint() && shown(pager).getView() != null);
    }
}
