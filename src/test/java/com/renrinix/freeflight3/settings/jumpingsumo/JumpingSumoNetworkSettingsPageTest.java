/*
 * Drives the Jumping Sumo settings from the piloting screen to the network page and checks the
 * Wi-Fi band control end to end. The test opens the screen and counts the scan-ended broadcasts
 * the page keeps asking for. It steps the settings pager to the network page, touches the band
 * control, and waits for the device controller's notification dictionary to report the new band.
 * It then swipes once round every settings page while scans go on and checks that the band choice
 * is still shown. tearDown closes the screen after each run, so every test must assign it.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceControllerAndLibARCommands;
import com.renrinix.freeflight3.ARPiloting.PilotingScreen;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The plain robot's network page against the stand-in robot: the band chosen comes back from the
 * robot while the page keeps scanning, and the settings swipe on with the app answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class JumpingSumoNetworkSettingsPageTest
{
    /**
     * Name of the notification bundle that holds the band selection; the band itself is read under
     * this name followed by "BandKey".
     */
    private static final String SELECTION = "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification";

    private PilotingScreen screen;

    @After
    public void tearDown()
    {
        screen.close();
    }

    /**
     * Looks the control up in the page's current view on each call, so it returns the control of
     * whichever page instance it is given.
     */
    private static ARSegmentedControl band(JumpingSumoNetworkSettingsPage page)
    {
        return (ARSegmentedControl) page.getView().findViewById(R.id.segmented_wifiband);
    }

    @Test(timeout = 120000)
    public void bandChosenComesBackAndThePagesSwipeOn()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        // The page asks for a new scan as each one ends: scans that end without taking their time
        // keep the main thread from ever resting, which ends the test here rather than never.
        LocalBroadcastManager.getInstance(screen.main).registerReceiver(new BroadcastReceiver()
        {
            private int scans;

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Past 200 ended scans the receiver throws, so a page that rescans without pause
                // fails the test instead of running until the timeout.
                if (++scans > 200)
                {
                    throw new AssertionError(scans + " scans ended: the app never rests");
                }
            }
        }, new IntentFilter(JumpingSumoDeviceControllerAndLibARCommands.JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification));
        // Opens the settings pager on its first page; the three steps below move it on to the
        // network page.
        screen.click(screen.main.findViewById(R.id.ghud_settingsbutton));
        final ViewPager pages = (ViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        // piloting, speed, media, network
        for (int i = 0; i < 3; i++)
        {
            pages.setCurrentItem(pages.getCurrentItem() + 1);
            // Idling after each step lets the pager attach and resume the page it moved to before
            // the next step.
            screen.app.idle();
        }
        final ARSegmentedControl band = band(screen.find(JumpingSumoNetworkSettingsPage.class));
        // The control is enabled only once the robot's current selection has arrived, shown here
        // on the third segment.
        assertTrue(screen.await(() -> band.isEnabled() && band.getCheckedSegmentIndex() == 2));

        // 5 GHz, the second segment, touched: the band control waits for the robot's answer.
        float x = band.getWidth() * 1.5f / 3;
        // x is the middle of the second of three equal segments: with a width of 300, x is 450 / 3
        // = 150, inside the segment from 100 to 200. A press and a release at that point select
        // it.
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        screen.app.idle();
        // The control comes back enabled on the second segment only after the robot has answered.
        assertTrue(screen.await(() -> band.isEnabled() && band.getCheckedSegmentIndex() == 1));
        assertEquals(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_5GHZ.getValue(),
                screen.main.getDeviceController().getNotificationDictionary().getBundle(SELECTION).getInt(SELECTION + "BandKey"));

        // The pages swipe round while the network page scans, and it shows the band again.
        for (Class<? extends Fragment> page : Arrays.asList(JumpingSumoInfoSettingsPage.class, JumpingSumoPilotingSettingsPage.class,
                JumpingSumoSpeedSettingsPage.class, JumpingSumoMediaSettingsPage.class, JumpingSumoNetworkSettingsPage.class, JumpingSumoInfoSettingsPage.class))
        {
            // The expected order shows the pager going past the network page to the info page and
            // on round, so six steps end on the info page again.
            pages.setCurrentItem(pages.getCurrentItem() + 1);
            screen.app.idle();
            // Each page that becomes current must mark itself visible to the user; the failure
            // message names the page.
            assertTrue(page.getSimpleName(), screen.find(page).getUserVisibleHint());
        }
        // Looked up afresh after the full round, the network page still shows the second segment.
        assertEquals(1, band(screen.find(JumpingSumoNetworkSettingsPage.class)).getCheckedSegmentIndex());
    }
}
