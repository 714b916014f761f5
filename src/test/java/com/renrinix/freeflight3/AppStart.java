/*
 * Runs the app from its launcher activity after radio() has filled the shadow WifiManager's scan
 * results. It works through at most ten rounds. Each round idles 2.5 s, prints the screen, and
 * follows any activity that was started. If none was, it presses the first visible forward button
 * and follows again. Once the main activity is reached, it waits for discovery and the automatic
 * connection. Then it may choose a drawer row, disconnecting the current device first when the
 * wanted one is not listed, and may press a button, printing after each step. The waits' results
 * are ignored, so a run always ends by printing whatever state it reached.
 */
package com.renrinix.freeflight3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.ConnectionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: starts the app from its manifest's launcher under Robolectric, lets the splash pass,
 * goes through the boot screens with their forward button, follows each activity started and
 * prints every screen (activity, visible texts, [buttons], the drawer). Run it with
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}; add
 * {@code -Dardiscovery.devices=ARDISCOVERY_PRODUCT_JS:Robot1,ARDISCOVERY_PRODUCT_JS_EVO_RACE:Robot2}
 * for stand-in devices (on a phone, of any product the app drives),
 * {@code -Dappstart.connect=Robot2} to choose one of them in the drawer (a mini drone after the
 * connected device is chosen again, which disconnects it, or a page of the drawer by its title),
 * {@code -Dappstart.press=Calibrate} to press a button of that text on the page shown then, and
 * {@code -Dappstart.model=SkyController} to run it as on that device ({@code Build.MODEL}, set by
 * {@link AppHarness.NewLife} before the application class is loaded). The phone's radio sees the
 * network of each Wi-Fi device listed (a SkyController's Wi-Fi manager lists them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart
{
    /**
     * Checked in this order; the first one shown on screen is the one pressed.
     */
    private static final int[] FORWARD = {R.id.button_accept, R.id.button_skip, R.id.button_rate_later};

    @Test
    public void run()
    {
        AppHarness app = new AppHarness();
        // Done before the launcher starts, so the app's first scan already sees the networks.
        radio();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = app.start(activityClass(launcher), launcher);
        // Ten rounds at most, so a screen that never leads anywhere cannot keep the run going.
        for (int step = 0; step < 10 && !(activity instanceof MainARActivity); step++)
        {
            app.idleFor(2500);
            print(activity);
            // follow returns the activity started from this one, or null when none was.
            Activity next = app.follow(activity);
            if (next == null)
            {
                View button = forwardButton(activity);
                if (button == null)
                {
                    // No activity started and no forward button to press: the run stops on this
                    // screen.
                    break;
                }
                System.out.println("  > press " + String.join(" ", AppHarness.texts(button)));
                button.performClick();
                app.idle();
                next = app.follow(activity);
            }
            // Stays on the current activity when pressing started nothing.
            activity = (next != null) ? next : activity;
        }
        if (activity instanceof MainARActivity)
        {
            final MainARActivity main = (MainARActivity) activity;
            // Discovery lists the stand-in devices within a second or two.
            app.await(() -> main.getMainNavigationController().getDeviceList() != null && main.getMainNavigationController().getDeviceList().size() >= expectedDevices(), 5000);
            // The app connects by itself to a device it finds.
            app.await(() -> expectedDevices() == 0 || connected() != null, 15000);
            app.idleFor(500);
            print(main);
            String name = System.getProperty("appstart.connect");
            if (name != null && name.equals(connected()))
            {
                System.out.println("  " + name + " is connected already");
            }
            else if (name != null && !AppHarness.drawerRows(main).contains(name) && connected() != null)
            {
                // The app looks for Bluetooth devices (mini drones) only while none is connected:
                // the user chooses the connected device, which disconnects it, then the other.
                String current = connected();
                clickDrawerRow(main, current);
                app.await(() -> AppHarness.drawerRows(main).contains(name), 15000);
                print(main);
            }
            // clickDrawerRow returns false and prints when the title is missing, and then nothing
            // is awaited.
            if (name != null && !name.equals(connected()) && clickDrawerRow(main, name))
            {
                // Also counts as done when the name is the connected remote controller's and a
                // drone is connected through it.
                app.await(() -> name.equals(connected()) || (name.equals(remote()) && connected() != null), 15000);
                app.idleFor(500);
                print(main);
            }
            String press = System.getProperty("appstart.press");
            // The button is searched for as "[TEXT]", the form the harness's text listing gives
            // buttons.
            View button = press == null ? null : button(main.getWindow().getDecorView(), "[" + press + "]");
            if (button != null)
            {
                System.out.println("  > press " + press);
                button.performClick();
                app.idleFor(500);
                print(main);
            }
        }
        app.close();
    }

    /** The phone's radio sees the network of each Wi-Fi device that discovery lists. */
    private static void radio()
    {
        List<ScanResult> networks = new ArrayList<>();
        // Each entry reads as PRODUCT:Name. An empty property gives one empty entry, which has no
        // colon and is skipped. An unknown product name makes valueOf throw
        // IllegalArgumentException.
        for (String device : System.getProperty("ardiscovery.devices", "").trim().split(","))
        {
            String[] productAndName = device.split(":");
            // Only products whose network kind is NSNETSERVICE get a scan result; other entries
            // are left out.
            if (productAndName.length == 2 && ARDiscoveryService.getProductNetworkFromProduct(ARDISCOVERY_PRODUCT_ENUM.valueOf(productAndName[0].trim()))
                    == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_NSNETSERVICE)
            {
                ScanResult network = new ScanResult();
                network.SSID = productAndName[1].trim();
                // The address ends with the count of networks so far plus one in hex: the first is
                // 00:00:00:00:00:01, the sixteenth 00:00:00:00:00:10.
                network.BSSID = String.format("00:00:00:00:00:%02x", networks.size() + 1);
                network.capabilities = "[ESS]";
                network.level = -40;
                network.frequency = 2437;
                networks.add(network);
            }
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setScanResults(networks);
    }

    private static int expectedDevices()
    {
        String devices = System.getProperty("ardiscovery.devices", "").trim();
        // Counts comma-separated entries without checking their form: "A:x,B:y" gives 2, and an
        // empty property gives 0.
        return devices.isEmpty() ? 0 : devices.split(",").length;
    }

    /** The name of the device that the connection manager reports connected, or null. */
    private static String connected()
    {
        DeviceController controller = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getDroneDeviceController();
        // A controller that exists but has not reached the started state counts as not connected.
        return controller != null && controller.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED
                ? controller.getDeviceService().getName() : null;
    }

    /** The name of the remote controller (SkyController) that the connection manager reports connected, or null. */
    private static String remote()
    {
        DeviceController controller = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getRemoteDeviceController();
        return controller != null && controller.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED
                ? controller.getDeviceService().getName() : null;
    }

    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("  screen: " + AppHarness.texts(activity.getWindow().getDecorView()));
        if (activity instanceof MainARActivity)
        {
            MainARActivity main = (MainARActivity) activity;
            System.out.println("  page: " + (main.getCenterFragment() == null ? null : main.getCenterFragment().getClass().getSimpleName()));
            System.out.println("  drawer: " + AppHarness.drawerRows(main));
            // The remote controller is added only when one has started, e.g. "Robot2 through" its
            // name.
            System.out.println("  connected: " + connected() + ((remote() != null) ? " through " + remote() : ""));
        }
    }

    private static View forwardButton(Activity activity)
    {
        for (int id : FORWARD)
        {
            View view = activity.findViewById(id);
            // isShown is true only when the view and all its ancestors are visible and attached,
            // so buttons on hidden layouts are passed over.
            if (view != null && view.isShown())
            {
                return view;
            }
        }
        return null;
    }

    /** The shown button of that text ([TEXT]) in the view tree. */
    private static View button(View view, String text)
    {
        // A button is matched or rejected as a whole and never searched inside. Other views are
        // searched depth-first, and the first match wins.
        if (view instanceof ARButton)
        {
            return view.isShown() && AppHarness.texts(view).contains(text) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static boolean clickDrawerRow(Activity activity, String title)
    {
        List<String> rows = AppHarness.drawerRows(activity);
        int position = rows.indexOf(title);
        if (position < 0)
        {
            System.out.println("  no drawer row " + title);
            return false;
        }
        System.out.println("  > choose " + title + " in the drawer");
        ListView list = (ListView) activity.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // No idle follows the click; callers wait on the connection or drawer state afterwards.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        return true;
    }

    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            // Turns a launcher class missing from the classpath into a failed run.
            throw new AssertionError(e);
        }
    }
}
