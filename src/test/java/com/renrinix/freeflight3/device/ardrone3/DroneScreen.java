package com.renrinix.freeflight3.device.ardrone3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.robolectric.shadows.ShadowBuild;

import java.util.function.BooleanSupplier;

/**
 * The app started with a device on the stand-in device, chosen as in the drawer; then the piloting
 * page opened as on a take-off.
 */
public final class DroneScreen
{
    /**
     * Shared by every instance in the JVM. device() pre-increments it, so the first listener uses
     * 44701, the next 44702, and so on; a listener thread left from an earlier test never holds
     * the new port.
     */
    private static int port = 44700;

    public final AppHarness app;
    public final MainARActivity main;

    public DroneScreen()
    {
        // A screen on a plain phone: the build model is left as it is.
        this(false);
    }

    /** The app run on a SkyController itself: the model it reads. */
    public DroneScreen(boolean onSkyController)
    {
        if (onSkyController)
        {
            // Set before the harness starts the activity, so the model is already in place when
            // the app reads it.
            ShadowBuild.setModel("SkyController");
        }
        app = new AppHarness();
        main = app.start(MainARActivity.class, null);
    }

    /** Chooses the device as the drawer does: the connection manager starts its controllers (through a SkyController's for a drone behind one). */
    public DeviceController select(ARDISCOVERY_PRODUCT_ENUM product) throws Exception
    {
        // Hands the device to the activity the same way the drawer's choice does.
        main.onServiceDidSelect(device(product));
        app.idle();
        // Passes only when a controller exists and the application state is STARTED, within 15000
        // ms.
        assertTrue("connected", await(() -> main.getDeviceController() != null
                && main.getDeviceControllerState() == MainARActivity.ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED));
        return main.getDeviceController();
    }

    /** A device that answers the discovery handshake on this machine. */
    private static ARDiscoveryDeviceService device(ARDISCOVERY_PRODUCT_ENUM product) throws InterruptedException
    {
        // Each device gets its own port, captured as final for the listening thread's lambda.
        final int p = ++port;
        final ARDiscoveryConnection handshake = new ARDiscoveryConnection()
        {
            protected String onSendJson()
            {
                // The reply the app receives during the handshake; it always reports status 0 and
                // the same c2d_port.
                return "{\"c2d_port\":54321,\"status\":0}";
            }

            protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String data, String ip)
            {
                // Any request from the app is accepted.
                return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
            }
        };
        // DeviceListeningLoop blocks, so it runs on a daemon thread that neither holds up the test
        // nor keeps the JVM alive.
        Thread thread = new Thread(() -> handshake.DeviceListeningLoop(p));
        thread.setDaemon(true);
        thread.start();
        // Gives the loop 200 ms to start listening before the app tries to connect to the port.
        Thread.sleep(200);
        return new ARDiscoveryDeviceService("Stand-in", new ARDiscoveryDeviceNetService("Stand-in", "127.0.0.1", p), ARDiscoveryService.getProductID(product));
    }

    /** Opens the piloting page, as the activity does on a take-off. */
    public MultiFragmentController openPiloting()
    {
        main.requestPiloting();
        app.idle();
        // The cast assumes that after requestPiloting the centre fragment is a
        // MultiFragmentController.
        return (MultiFragmentController) main.getCenterFragment();
    }

    /** Opens the settings from the HUD and swipes them to the page of that class. */
    public <T extends Fragment> T settingsPage(Class<T> type)
    {
        find(ARGenericHUD.class).getView().findViewById(R.id.ghud_settingsbutton).performClick();
        app.idle();
        // Swipes right up to 12 times. A fragment that exists without a view, for instance one the
        // pager dropped, counts as not found; a target three pages to the right stops the loop
        // after three swipes.
        for (int i = 0; i < 12 && (find(type) == null || find(type).getView() == null); i++)
        {
            ViewPager pages = (ViewPager) main.findViewById(R.id.gsvp_viewPager);
            pages.setCurrentItem(pages.getCurrentItem() + 1);
            app.idle();
        }
        // The message names the page class, so a failure says which page never appeared.
        assertTrue(type.getSimpleName() + " shown", find(type) != null && find(type).getView() != null);
        return find(type);
    }

    /** The fragment of that class among the centre page's fragments and theirs. */
    public <T extends Fragment> T find(Class<T> type)
    {
        return find(main.getCenterFragment(), type);
    }

    private static <T extends Fragment> T find(Fragment parent, Class<T> type)
    {
        // Depth-first search in fragment-list order, so the first match wins over any deeper or
        // later one.
        for (Fragment f : parent.getChildFragmentManager().getFragments())
        {
            if (type.isInstance(f))
            {
                return type.cast(f);
            }
            // The list can hold null entries, and a fragment that is not added is not searched.
            T inner = (f == null || !f.isAdded()) ? null : find(f, type);
            if (inner != null)
            {
                return inner;
            }
        }
        return null;
    }

    public boolean await(BooleanSupplier condition)
    {
        return app.await(condition, 15000);
    }

    /** The resource a drawable was loaded from. */
    public static int resourceOf(Drawable drawable)
    {
        // A null drawable gives 0, which no resource id has, so comparisons against real ids fail
        // instead of throwing.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** What the generic HUD keeps of the media taken during this flight. */
    public static boolean mediaSaved(ARGenericHUD hud)
    {
        Bundle state = new Bundle();
        // Saves the HUD's state into a fresh bundle; a key that was never written reads as false.
        hud.onSaveInstanceState(state);
        return state.getBoolean("GENERIC_HUD_MEDIA_SAVED");
    }

    public static int intState(DeviceController controller, String notification, String key)
    {
        Bundle bundle = controller.getNotificationDictionary().getBundle(notification);
        // Returns -1 when the notification has not arrived, so it is never mistaken for a real 0.
        // For example, FLYING with "StateKey" reads the int stored under FLYING + "StateKey".
        return bundle == null ? -1 : bundle.getInt(notification + key);
    }

    public void close()
    {
        app.close();
        // Clears the property the tests set, so the next test starts without it.
        System.clearProperty("arsdk.standin.device");
    }
}
