/*
 * Tests the Wi-Fi manager page opened from the drawer. Most tests use openPage(), which sets the
 * device property to SkyController and builds a DroneScreen. openPage() selects that product,
 * opens the page, stops frames moving the clock and asks for the list again. It then waits until
 * the network in use is listed. The helpers read each row as its label, plus ": " and the sublabel
 * when that is visible. Others check the saved flag on the adapter's ARWifiInfo items, tap a row
 * by its label, or press a dialog button by its exact text. The SkyController-hosted test instead
 * works on the shadow WifiManager: saved configurations, connection info, scan results and a
 * supplicant broadcast.
 */
package com.renrinix.freeflight3.ARWifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.skycontroller.R;
import com.renrinix.freeflight3.utils.ARWifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Wi-Fi manager the drawer opens with the stand-in SkyController connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WifiManagerPageTest
{
    /**
     * The network the SkyController reports as in use when the page opens; its row carries the
     * SC001005 sublabel.
     */
    private static final String DRONE = "Stand-in drone";

    /**
     * Left null until a test builds it, so tearDown only closes a screen that exists.
     */
    private DroneScreen screen;
    /**
     * The center fragment's view, set by openFromDrawer(); the page's layouts and buttons are
     * looked up in it.
     */
    private View page;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
    }

    @Test
    public void listsTheNetworksTheSkyControllerSeesAndConnectsToOne() throws Exception
    {
        final ListView list = openPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.wifiListingLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.waitLayout).getVisibility());

        // A saved network: forget it, then choose it again, which connects to it.
        click(list, DRONE);
        // The dialog for a saved network is titled with its SSID.
        assertEquals(DRONE, dialog().getTitle());
        press(screen.main.getString(R.string.UT001008));
        // Pressing UT001008 closes the dialog at once; whether the network is still saved is
        // checked only once the SkyController answers.
        assertFalse(dialog() != null && dialog().isShowing());
        // The SkyController answers with the network no longer saved (a list it sent before may land first).
        assertTrue(within(() -> !saved(list, DRONE)));
        click(list, DRONE);
        // The dialog is kept in a variable because a later dialog would become the latest one and
        // hide whether this one closed.
        final ARAlertDialog connecting = dialog();
        assertEquals(screen.main.getString(R.string.SC001001), connecting.getMessage());
        assertTrue(within(() -> !connecting.isShowing()));
        // No wait is needed here; the list already changed by the time the connecting dialog
        // closed.
        assertTrue(rows(list).contains(DRONE + ": " + screen.main.getString(R.string.SC001005)));

        // Saved again once connected: a choice, and no connect for the network in use.
        click(list, DRONE);
        List<String> buttons = new ArrayList<>();
        for (View b : dialog().getElementList(ARButton.class))
        {
            buttons.add(((ARButton) b).getText().toString());
        }
        // For the network in use the dialog has two buttons. UT001008 is among them and UT001009
        // is not.
        assertEquals(2, buttons.size());
        assertTrue(buttons.toString(), buttons.contains(screen.main.getString(R.string.UT001008)) && !buttons.contains(screen.main.getString(R.string.UT001009)));
    }

    @Test
    public void aRefreshLeavesNoRowOfTheEarlierListToChoose() throws Exception
    {
        final ListView list = openPage();
        // The adapter is emptied as part of the click, so the count is checked before any idle
        // lets an answer come back.
        page.findViewById(R.id.refreshButton).performClick();
        // Until the SkyController answers (or the wait times out with no answer), no row of the
        // earlier list is left to tap: the page's list of networks is empty.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(within(() -> rows(list).contains(DRONE + ": " + screen.main.getString(R.string.SC001005))));
    }

    @Test
    public void ordersTheConnectedNetworkThenDronesThenSavedOnesAndAsksThePasswordOfASecuredOne() throws Exception
    {
        final ListView list = openPage();
        // The SkyController reports more networks (as its WifiList commands reach its controller);
        // one without an access point address is left out.
        SkyControllerDeviceController sky = (SkyControllerDeviceController) screen.main.getSkyControllerDeviceController();
        // The arguments are the access point address, the SSID, two flag bytes, the signal level
        // and the frequency. From the rows expected below, Cafe's flags bring sublabel SC001007
        // and a password prompt, and Home's bring SC001006.
        sky.onSkyControllerWifiStateWifiListUpdate("00:00:00:00:00:02", "Cafe", (byte) 1, (byte) 0, -20, 2437);
        sky.onSkyControllerWifiStateWifiListUpdate("00:00:00:00:00:03", "Home", (byte) 0, (byte) 1, -30, 2437);
        sky.onSkyControllerWifiStateWifiListUpdate("00:00:00:00:00:04", "BebopDrone-A1", (byte) 0, (byte) 0, -70, 2437);
        sky.onSkyControllerWifiStateWifiListUpdate("00:00:00:00:00:05", "Bebop2-B2", (byte) 0, (byte) 0, -50, 2437);
        // A null access point address leaves this one out: five rows, not six.
        sky.onSkyControllerWifiStateWifiListUpdate(null, "Hidden", (byte) 0, (byte) 0, -10, 2437);
        assertTrue(rows(list).toString(), within(() -> rows(list).size() == 5));
        // The expected order puts the network in use first, then the two drone names with the -50
        // signal before the -70 one. Home comes next, then Cafe.
        assertEquals(Arrays.asList(DRONE + ": " + screen.main.getString(R.string.SC001005), "Bebop2-B2", "BebopDrone-A1",
                "Home: " + screen.main.getString(R.string.SC001006), "Cafe: " + screen.main.getString(R.string.SC001007)), rows(list));

        // A secured network asks for its password, then the SkyController connects to it.
        click(list, "Cafe");
        ((AREditText) dialog().getFirstElement(AREditText.class)).setText("secret");
        // The button shows UT000000 in upper case, so the text is upper-cased to match it exactly.
        press(screen.main.getString(R.string.UT000000).toUpperCase());
        assertTrue(rows(list).toString(), within(() -> rows(list).get(0).equals("Cafe: " + screen.main.getString(R.string.SC001005))));
    }

    @Test
    public void onTheSkyControllerListsTheNetworksOfItsWifiConnectsToOneAndForgetsOne() throws Exception
    {
        // The app runs on the SkyController, on the first drone's saved network; the second drone's is in range.
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen(true);
        final WifiManager wifi = (WifiManager) screen.main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps the SSID quoted, which is why the check below compares
        // "\"Drone2\"" with the quotes.
        saved.SSID = "\"Drone1\"";
        wifi.addNetwork(saved);
        // The system reports Drone1 in use; the scan lists Drone2 first, yet the page must put
        // Drone1 first.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Drone1".getBytes()).build());
        shadowOf(wifi).setScanResults(Arrays.asList(network("Drone2", -50), network("Drone1", -40)));
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        assertTrue(screen.await(() -> screen.find(ARDrone3HUD.class) != null));
        final ListView list = openFromDrawer();
        assertTrue(within(() -> rows(list).equals(Arrays.asList("Drone1: " + screen.main.getString(R.string.SC001005), "Drone2"))));

        // An open network not saved: the page has the system join it, and shows it connected once the system says so.
        click(list, "Drone2");
        final ARAlertDialog connecting = dialog();
        assertEquals(screen.main.getString(R.string.SC001001), connecting.getMessage());
        // The page added a configuration for Drone2 and enabled it; getLastEnabledNetwork().first
        // is that configuration's network ID.
        assertEquals("\"Drone2\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Drone2".getBytes()).build());
        // Only this broadcast of a completed supplicant state makes the page read the new
        // connection info and close its dialog.
        screen.main.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        assertTrue(within(() -> !connecting.isShowing() && rows(list).get(0).equals("Drone2: " + screen.main.getString(R.string.SC001005))));

        // The saved network forgotten: the system no longer keeps it.
        click(list, "Drone1");
        press(screen.main.getString(R.string.UT001008));
        // No wait here: on this path the row stops being saved as soon as the button is pressed.
        assertFalse(saved(list, "Drone1"));
        assertTrue(wifi.getConfiguredNetworks().stream().noneMatch(c -> "\"Drone1\"".equals(c.SSID)));
    }

    private static ScanResult network(String ssid, int level)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last part of the address is built from the SSID's length; "Drone2" gives
        // 00:00:00:00:00:06.
        result.BSSID = "00:00:00:00:00:0" + ssid.length();
        // Only [ESS] in the capabilities: the test treats such a network as open and expects no
        // password prompt when it is chosen.
        result.capabilities = "[ESS]";
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    /** Opens the page from the drawer with the stand-in SkyController connected; its network listed. */
    private ListView openPage() throws Exception
    {
        // The property has to be set before DroneScreen is built.
        System.setProperty("arsdk.standin.device", "SkyController");
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER);
        final ListView list = openFromDrawer();
        // No frame (a dialog's spinner) moves the clock on from here: see within().
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // The page asks as its view is made, before it listens (the stand-in answers at once): ask again.
        page.findViewById(R.id.refreshButton).performClick();
        // Waits for the in-use row, the sign that the answer to the refresh arrived.
        assertTrue(within(() -> rows(list).contains(DRONE + ": " + screen.main.getString(R.string.SC001005))));
        return list;
    }

    private ListView openFromDrawer()
    {
        // Waits for the drawer to offer the page, and prints the rows if it never does.
        assertTrue(AppHarness.drawerRows(screen.main).toString(), screen.await(() -> AppHarness.drawerRows(screen.main).contains("Wi-Fi manager")));
        ListView drawer = (ListView) screen.main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        int position = AppHarness.drawerRows(screen.main).indexOf("Wi-Fi manager");
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
        // Idling lets the fragment change run, so the center fragment read next is the Wi-Fi page.
        screen.app.idle();
        page = screen.main.getCenterFragment().getView();
        return (ListView) page.findViewById(R.id.wifi_listview);
    }

    /**
     * Waits for the condition while the page's clock stands still: a second after a network list
     * that came before the name of the network in use, the page asks the SkyController again and,
     * on its device list, goes back to the welcome page.
     */
    private boolean within(BooleanSupplier condition) throws InterruptedException
    {
        // Polls for up to 15 seconds of wall time, idling the app before each check and sleeping
        // 50 ms between rounds. It returns false instead of failing, so callers can assert with
        // their own message.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            screen.app.idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
        }
        return false;
    }

    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            ARLabel sub = (ARLabel) row.findViewById(R.id.wifi_sublabel);
            // A row whose sublabel is hidden reads as the SSID alone, e.g. "Bebop2-B2"; otherwise
            // it reads "Home: " followed by the SC001006 text.
            rows.add(((ARLabel) row.findViewById(R.id.wifi_label)).getText() + (sub.getVisibility() == View.VISIBLE ? ": " + sub.getText() : ""));
        }
        return rows;
    }

    private static boolean saved(ListView list, String ssid)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            ARWifiInfo info = (ARWifiInfo) list.getAdapter().getItem(i);
            // An item with the same SSID that is not saved is skipped; any saved item with that
            // SSID gives true.
            if (ssid.equals(info.getSsid()) && info.isSaved())
            {
                return true;
            }
        }
        return false;
    }

    private void click(ListView list, String ssid)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            // Matches the label exactly, never the sublabel; the position doubles as the item id.
            if (ssid.equals(((ARLabel) row.findViewById(R.id.wifi_label)).getText().toString()))
            {
                list.performItemClick(row, i, i);
                screen.app.idle();
                return;
            }
        }
        throw new AssertionError("no " + ssid + " in " + rows(list));
    }

    private static ARAlertDialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike the helper in UpdaterScreen, this does not check isShowing, so callers check that
        // themselves.
        return (dialog instanceof ARAlertDialog) ? (ARAlertDialog) dialog : null;
    }

    private void press(String text)
    {
        for (View button : dialog().getElementList(ARButton.class))
        {
            if (((ARButton) button).getText().toString().equals(text))
            {
                button.performClick();
                screen.app.idle();
                return;
            }
        }
        throw new AssertionError("no [" + text + "]");
    }
}
