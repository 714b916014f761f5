/*
 * Robolectric tests of the ARDrone3 network settings page, run under a French locale, each on a
 * DroneScreen built for the device named by the arsdk.standin.device property and reached through
 * openPiloting and settingsPage. The first test checks the order of the country dropdown, then the
 * channel list with outdoor mode switched on and off. The second test walks the channel view with
 * D-pad keys, empties its channels by going indoors, and checks that centre presses leave it
 * focused. Both tests assign the shared screen field, and tearDown closes it after each test.
 */
package com.renrinix.freeflight3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3NetworkSettingsPage;
import com.renrinix.freeflight3.ui.WifiChannelsView;
import com.renrinix.freeflight3.utils.WifiChannelUtils.ChannelInfo;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiCountry;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The drone's network settings page: its countries, and the channels the drone allows by band. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w800dp-h480dp-land")
public class WifiChannelsTest
{
    /**
     * Assigned by each test and closed by tearDown once the test ends.
     */
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        screen.close();
    }

    /**
     * Turns the spinner's adapter items, in adapter order, into "band:channel" strings (band 1,
     * channel 36 gives "1:36") so that a whole list can be compared with equals; an empty adapter
     * gives an empty list.
     */
    private static List<String> channels(Spinner list)
    {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            ChannelInfo info = (ChannelInfo) list.getAdapter().getItem(i);
            shown.add(info.band + ":" + info.channel);
        }
        return shown;
    }

    @Test
    public void networkPageListsCountriesByNameAndTheAllowedChannelsBandByBand() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        View page = screen.settingsPage(ARDrone3NetworkSettingsPage.class).getView();

        // Countries: the automatic entry, then the countries named and sorted in the user's language.
        Adapter countries = ((Spinner) page.findViewById(R.id.countrydropdown)).getAdapter();
        // Item 0 is the automatic entry, so the sort check below starts at item 1.
        assertEquals("AUTO", ((WifiCountry) countries.getItem(0)).code);
        // Names are compared as French text, which matches the fr qualifier in @Config.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        List<String> codes = new ArrayList<>();
        for (int i = 1; i < countries.getCount(); i++)
        {
            WifiCountry country = (WifiCountry) countries.getItem(i);
            codes.add(country.code);
            // Each name must come strictly after the one before it, so two names that are equal
            // under the collator would fail; i == 1 skips the comparison with the AUTO entry.
            assertTrue(i == 1 || collator.compare(((WifiCountry) countries.getItem(i - 1)).name, country.name) < 0);
        }
        // by French name, not by code: South Africa (ZA) comes first, then Germany (DE)
        assertEquals(Arrays.asList("ZA", "DE"), codes.subList(0, 2));
        // Item 2 is the second country, DE, and is checked here for its French name.
        assertEquals("Allemagne", ((WifiCountry) countries.getItem(2)).name);

        // The drone allows its channels outdoors only: the outdoor mode lists them, 2.4 GHz first.
        final Spinner channelList = (Spinner) page.findViewById(R.id.manual_channel_list);
        // The checkbox toggles: this click turns outdoor mode on, and the click further down turns
        // it off again.
        page.findViewById(R.id.outdoorcheckbox).performClick();
        // Three band-0 channels, then eight band-1 channels, 11 in all; the second test waits for
        // this same count.
        List<String> outdoor = Arrays.asList("0:1", "0:6", "0:11", "1:36", "1:40", "1:44", "1:48", "1:149", "1:153", "1:157", "1:161");
        // The list is filled later, so the condition goes to screen.await rather than being read
        // once.
        assertTrue(channels(channelList).toString(), screen.await(() -> channels(channelList).equals(outdoor)));
        // indoors none of them is allowed
        page.findViewById(R.id.outdoorcheckbox).performClick();
        assertTrue(channels(channelList).toString(), screen.await(() -> channels(channelList).isEmpty()));
    }

    /**
     * Sends a full key press, down then up, straight to the view.
     */
    private static void press(View view, int keyCode)
    {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void pressingTheChannelViewAfterItsChannelsWentAwayChoosesNothing() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        ARDrone3NetworkSettingsPage networkPage = screen.settingsPage(ARDrone3NetworkSettingsPage.class);
        // Pages forward one at a time, letting the app idle after each step, until the network
        // page is the one shown, so that its channel view can take focus.
        ViewPager pages = (ViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        while (!networkPage.getUserVisibleHint())
        {
            pages.setCurrentItem(pages.getCurrentItem() + 1);
            screen.app.idle();
        }
        View page = networkPage.getView();
        final Spinner channelList = (Spinner) page.findViewById(R.id.manual_channel_list);
        page.findViewById(R.id.outdoorcheckbox).performClick();
        // Waits for the 11 outdoor channels that the first test lists.
        assertTrue(screen.await(() -> channels(channelList).size() == 11));

        // With the D-pad, the last outdoor channel gets the focus; indoors no channel is left.
        WifiChannelsView channelsView = (WifiChannelsView) page.findViewById(R.id.jsns_wifi_signal_view);
        // Leaves touch mode, so that requestFocus can give the view focus and D-pad keys reach it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        assertTrue(channelsView.requestFocus());
        // Ten steps right move from the first of the 11 channels (index 0) to the last (index 10).
        for (int i = 0; i < 10; i++)
        {
            press(channelsView, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // Going back indoors empties the list while the last channel still holds the focus.
        page.findViewById(R.id.outdoorcheckbox).performClick();
        assertTrue(screen.await(() -> channels(channelList).isEmpty()));

        // The press finds no channel to choose, and is ignored, also once the focus comes back.
        press(channelsView, KeyEvent.KEYCODE_DPAD_CENTER);
        // Drops the focus and takes it again, so the second press reaches a freshly focused view
        // that has no channels.
        channelsView.clearFocus();
        assertTrue(channelsView.requestFocus());
        press(channelsView, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(channelsView.isFocused());
    }
}
