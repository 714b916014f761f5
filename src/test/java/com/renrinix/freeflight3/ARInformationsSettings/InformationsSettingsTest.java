/*
 * Opens the informations settings page from the drawer through InformationsScreen and checks the
 * data-sharing choice and the pages of the settings pager. The sharing choice is driven by real
 * touch events. It is read back both from the control and from the shared preferences it writes,
 * including after a round trip through Home. With a connected device, the test also opens the last
 * connected product's details and checks the rows listed and the way back.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The settings page of the informations section, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InformationsSettingsTest
{
    private InformationsScreen screen;

    @After
    public void tearDown()
    {
        // Both tests assign screen as their first step.
        screen.close();
    }

    private ARSegmentedControl shareChoice()
    {
        return (ARSegmentedControl) screen.find(ARInformationsSettingsChoose.class).getView().findViewById(R.id.arinfoSettingsAcceptToShareData);
    }

    private int pages()
    {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.find(ARInformationsSettingsViewPager.class).getView()
                .findViewById(com.renrinix.freeflight3.piloting.R.id.gsvp_viewPager);
        // getRealCount gives the number of pages actually present, which the tests compare with 1.
        return ((ARInfiniteViewPagerAdapter) pager.getAdapter()).getRealCount();
    }

    private void tap(View view, float x)
    {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, halfway down the view, make a tap at x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        // Lets the resulting change settle before the test reads it.
        screen.app.idle();
    }

    @Test
    public void theShareChoiceIsStoredAndShownWhenThePageOpensAgain()
    {
        screen = new InformationsScreen();
        assertTrue(screen.choose("Settings") instanceof ARInformationsSettings);
        // Without a device: only the chooser page, sharing on by default, no product to show.
        assertEquals(1, pages());
        ARSegmentedControl share = shareChoice();
        assertEquals("YES", share.getCheckedSegment());
        View page = screen.find(ARInformationsSettingsChoose.class).getView();
        assertEquals(View.GONE, page.findViewById(R.id.arinfoSettingsLastConnectedDroneButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.infoText).getVisibility());

        // The control must be laid out, or the x positions below would not fall on a segment.
        assertTrue(share.getWidth() > 0);
        // A quarter of the width lands on the left segment, which the next line shows is NO.
        tap(share, share.getWidth() / 4f);
        assertEquals("NO", share.getCheckedSegment());
        // A missing write would return the default true, so reading false proves the value was
        // stored.
        assertFalse(screen.context.getSharedPreferences("ARMacgyverUploadService", 0).getBoolean("SHARE_DATA_KEY", true));

        screen.choose("Home");
        screen.choose("Settings");
        // Reopening the page reads the stored choice back.
        assertEquals("NO", shareChoice().getCheckedSegment());
        tap(shareChoice(), shareChoice().getWidth() * 3 / 4f);
        // Three quarters of the width picks YES. Here the default false would likewise hide a
        // missing write.
        assertTrue(screen.context.getSharedPreferences("ARMacgyverUploadService", 0).getBoolean("SHARE_DATA_KEY", false));
    }

    @Test
    public void theLastConnectedProductShowsWhatTheDeviceReported()
    {
        System.setProperty("ardiscovery.devices", "ARDISCOVERY_PRODUCT_JS:Robot1");
        screen = new InformationsScreen();
        screen.connect("Robot1");
        screen.choose("Settings");
        // The device's settings pages follow the chooser.
        assertTrue(String.valueOf(pages()), pages() > 1);

        screen.app.click(screen.main, R.id.arinfoSettingsLastConnectedDroneButton);
        ARInformationsSettingsLastConnectedDrone details = screen.find(ARInformationsSettingsLastConnectedDrone.class);
        assertNotNull(details);
        ListView list = (ListView) details.getView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row's texts joined by spaces, e.g. "Serial number 000000000001".
            rows.add(String.join(" ", AppHarness.texts(list.getAdapter().getView(i, null, list))));
        }
        // The first row names the product.
        assertEquals("JUMPING ROBOT", rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Serial number 000000000001", "Software version 4.0.6",
                "Hardware version 1.0", "Wi-Fi band 2.4 GHz", "Wi-Fi channel 6", "Last known position Unknown")));

        // Back leaves the details for the settings.
        assertTrue(details.onBackPressed());
        screen.app.idle();
        assertNull(screen.find(ARInformationsSettingsLastConnectedDrone.class));
        assertTrue(screen.main.getCenterFragment() instanceof ARInformationsSettings);
    }
}
