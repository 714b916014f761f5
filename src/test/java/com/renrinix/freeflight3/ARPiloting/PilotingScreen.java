/*
 * Starts the app with one device listed by discovery, connects the device by choosing it in the
 * drawer and opens a named page. It then gives tests lookup, waiting and click helpers on that
 * activity. open sets the discovery property before starting the app and close clears it again, so
 * screens must not overlap. Fragment lookup walks the child fragment managers of the page
 * recursively.
 */
package com.renrinix.freeflight3.ARPiloting;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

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
        // Set before app.start, so the device is listed from the start.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, product + ":" + name);
        AppHarness app = new AppHarness();
        final MainARActivity main = app.start(MainARActivity.class, null);
        PilotingScreen screen = new PilotingScreen(app, main);
        assertTrue("device listed: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(name), 10000));
        // Skips the drawer click when the harness already reports the device as chosen.
        if (!AppHarness.chosen(name))
        {
            screen.choose(name);
        }
        // The page's row appears only after the device connects, so waiting for the row also waits
        // for the connection.
        assertTrue("connected: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(row), 20000));
        screen.choose(row);
        return screen;
    }

    public void choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        // Fails with the current rows when the title is missing, instead of clicking position -1.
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

    /** The fragment of that class among parent's fragments and theirs. */
    public static <T extends Fragment> T find(Fragment parent, Class<T> type)
    {
        // Searches depth-first: each child is tested and then searched inside before its next
        // sibling is tried.
        for (Fragment f : parent.getChildFragmentManager().getFragments())
        {
            if (type.isInstance(f))
            {
                return type.cast(f);
            }
            // Null entries and fragments that are not added are not searched inside.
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
        // Every wait uses the same 10 s limit.
        return app.await(condition, 10000);
    }

    /** Lets the device's delayed answers come in. */
    public void waitFor(long ms)
    {
        final long end = System.currentTimeMillis() + ms;
        // Waits until the clock passes end. The harness limit is ms + 1000, so the wait itself
        // cannot time out before end is reached.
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
    }
}
