/*
 * Wraps an AppHarness around MainARActivity so tests can pick drawer rows, connect a listed
 * device, find nested fragments and shut everything down. Building an instance starts the activity
 * at once. choose clicks a row, lets the harness go idle and returns the centre fragment, and
 * connect builds on choose.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's main activity and its drawer, for the informations pages. */
public final class InformationsScreen
{
    public final Application context = RuntimeEnvironment.getApplication();
    public final AppHarness app = new AppHarness();
    /**
     * Declared after app, so the harness exists when this initializer starts the activity.
     */
    public final MainARActivity main = app.start(MainARActivity.class, null);

    /** Chooses a row of the drawer and returns the page then shown. */
    public ARFragment choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        // Fails and lists the rows when the title is missing, rather than clicking position -1.
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Lets the click's work run, so the returned fragment is the one the click brought in.
        app.idle();
        return main.getCenterFragment();
    }

    /** Connects the stand-in device that discovery lists under that name (ardiscovery.devices). */
    public void connect(final String name)
    {
        assertTrue(app.await(() -> AppHarness.drawerRows(main).contains(name), 5000));
        // Clicks the row only when the device is not already chosen.
        if (!AppHarness.chosen(name))
        {
            choose(name);
        }
        // Waits up to 30 s for a controller in the started state. The message reports the last
        // state seen.
        assertTrue("state " + main.getDeviceControllerState(), app.await(() -> main.getDeviceController() != null
                && main.getDeviceControllerState() == MainARActivity.ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED, 30000));
    }

    /** The fragment of that class shown in the main activity, at any depth. */
    public <T extends Fragment> T find(Class<T> type)
    {
        return find(main.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type)
    {
        for (Fragment f : fragments)
        {
            // Searches depth-first and returns a match at once. Otherwise it descends only into
            // non-null, added fragments through their child managers, and gives null when nothing
            // matches.
            T found = type.isInstance(f) ? type.cast(f) : (f == null || !f.isAdded()) ? null : find(f.getChildFragmentManager().getFragments(), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public void close()
    {
        app.close();
        // Clears the device list so the next test starts with none.
        System.clearProperty("ardiscovery.devices");
    }
}
