package com.renrinix.freeflight3.ARPiloting;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.util.List;

/**
 * The app started with a stand-in device that discovery lists, connected from the drawer as a
 * user does, and its piloting page opened.
 */
public final class PilotingScreen
{
    private static final String STANDIN_PROPERTY = "arsdk.standin.device";

    public final AppHarness app;
    public final MainARActivity main;

    private PilotingScreen(AppHarness app, MainARActivity main)
    {
        this.app = app;
        this.main = main;
    }

    /** product: an ARDISCOVERY_PRODUCT_ENUM name; row: the piloting page's title in the drawer. */
    public static PilotingScreen open(String product, String name, String row)
    {
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, product + ":" + name);
        AppHarness app = new AppHarness();
        final MainARActivity main = app.start(MainARActivity.class, null);
        PilotingScreen screen = new PilotingScreen(app, main);
        assertTrue("device listed: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(name), 10000));
        if (!AppHarness.chosen(name))
        {
            screen.choose(name);
        }
        assertTrue("connected: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(row), 20000));
        screen.choose(row);
        return screen;
    }

    /**
     * For a product that discovery does not list here (the Bluetooth minidrones): the device is
     * reached over a local link and selected as the drawer selects a device. plays: the project
     * the stand-in device plays from the start (ARStandInDevice).
     */
    public static PilotingScreen connect(ARDISCOVERY_PRODUCT_ENUM product, String plays, String name, String row) throws Exception
    {
        System.setProperty(STANDIN_PROPERTY, plays);
        final int port = 44500 + (int) (System.nanoTime() % 400);
        final ARDiscoveryConnection device = new ARDiscoveryConnection()
        {
            protected String onSendJson()
            {
                return "{\"c2d_port\":" + ARDiscoveryService.DEVICE_C2D_PORT + ",\"status\":0}";
            }

            protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String json, String ip)
            {
                return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
            }
        };
        Thread listener = new Thread(() -> device.DeviceListeningLoop(port));
        listener.setDaemon(true);
        listener.start();
        Thread.sleep(200);
        AppHarness app = new AppHarness();
        final MainARActivity main = app.start(MainARActivity.class, null);
        PilotingScreen screen = new PilotingScreen(app, main);
        main.onServiceDidSelect(new ARDiscoveryDeviceService(name, new ARDiscoveryDeviceNetService(name, ARDiscoveryService.DEVICES_IP, port), ARDiscoveryService.getProductID(product)));
        assertTrue("connected: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(row), 20000));
        screen.choose(row);
        return screen;
    }

    public void choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }

    public ARPilotingMultiFragmentController page()
    {
        return (ARPilotingMultiFragmentController) main.getCenterFragment();
    }

    /** The fragment of that class among the piloting page's fragments (settings pages included). */
    public <T extends Fragment> T find(Class<T> type)
    {
        return find(page(), type);
    }

    private static <T extends Fragment> T find(Fragment parent, Class<T> type)
    {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
        {
            if (type.isInstance(f))
            {
                return type.cast(f);
            }
            T inner = (f == null || !f.isAdded()) ? null : find(f, type);
            if (inner != null)
            {
                return inner;
            }
        }
        return null;
    }

    public boolean await(java.util.function.BooleanSupplier condition)
    {
        return app.await(condition, 10000);
    }

    /** Lets the device's delayed answers come in. */
    public void waitFor(long ms)
    {
        final long end = System.currentTimeMillis() + ms;
        app.await(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    public void click(View view)
    {
        view.performClick();
        app.idle();
    }

    public List<String> texts()
    {
        return AppHarness.texts(main.getWindow().getDecorView());
    }

    public void close()
    {
        app.close();
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
        System.clearProperty(STANDIN_PROPERTY);
    }
}
