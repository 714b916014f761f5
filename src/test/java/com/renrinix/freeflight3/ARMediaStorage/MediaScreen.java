/*
 * Test helper that lays out a robot's media folder on disk, points the app at it through system
 * properties and starts MainARActivity with one discovered device. Tests then drive it as a user
 * would: connect and open go through the drawer rows, row and select act on the center fragment's
 * list, and click, dialogWith and press act on views and dialogs. Each of these steps ends with
 * app.idle, so queued work runs before the next check. The properties and the phone's copy folder
 * are shared by the whole process, so the constructor and close both empty localFolder and close
 * clears the properties. One instance must be closed before the next one is built.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.Media.MjpegMovie;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The app with a stand-in robot whose storage holds two photos and a video, started up to its
 * storage page as the drawer opens it, and the gestures and dialogs of that page.
 */
final class MediaScreen
{
    /**
     * localFolder is LOCAL_MEDIA_MASS_STORAGE_PATH followed by this name.
     */
    static final String PRODUCT = "Jumping Robot";
    /**
     * Ordered from oldest to newest by the date in each name; the page lists them in reverse
     * order. Two photos come first, then one video.
     */
    static final String[] NAMES = {"Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg", "Jumping_Robot_2016-03-13T101010+0100_2B3C4D5E.jpg",
            "Jumping_Robot_2016-03-14T090000+0100_3C4D5E6F.mp4"};

    /**
     * Storage root given to the storage property. Tests move the property away from this path and
     * then set it back.
     */
    final File root;
    /**
     * Folder under root that holds the three files. The tests compare transferred files against it
     * and check that it is empty after a delete.
     */
    final File deviceMedia;
    /**
     * The phone's copy folder for this product. It is shared between tests, so it is emptied both
     * at start and at close.
     */
    final File localFolder = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + PRODUCT);
    final AppHarness app;
    /**
     * Holds the activity that app.start returned.
     */
    MainARActivity main;

    /** Fills the robot's storage under root and starts the app with the robot discovered. */
    MediaScreen(File root) throws IOException
    {
        this.root = root;
        deviceMedia = new File(root, "internal_000/Jumping_Robot/media");
        // mkdirs creates every missing folder on the path under root.
        deviceMedia.mkdirs();
        Files.write(new File(deviceMedia, NAMES[0]).toPath(), MjpegMovie.jpeg(Color.RED));
        Files.write(new File(deviceMedia, NAMES[1]).toPath(), MjpegMovie.jpeg(Color.BLUE));
        // The video is written as a fixed short byte array; after a transfer the tests compare its
        // copy byte for byte.
        Files.write(new File(deviceMedia, NAMES[2]).toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e', 1, 2, 3});
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, root.getPath());
        // Discovery lists a single device, with the product given before the colon and the name
        // Robot1.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, "ARDISCOVERY_PRODUCT_JS:Robot1");
        // Removes copies left by an earlier test before the app starts.
        deleteLocal();
        app = new AppHarness();
        main = app.start(MainARActivity.class, null);
    }

    private void deleteLocal()
    {
        // listFiles returns null when the folder does not exist, and the loop guard covers that
        // case. Only the folder's direct entries are deleted.
        File[] files = localFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            files[i].delete();
        }
    }

    void close()
    {
        app.close();
        // Empties the copy folder and clears both properties, so the next test starts with no
        // copies and no device.
        deleteLocal();
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
    }

    private void choose(String row)
    {
        // Drawer rows appear after a delay, so this waits up to 30 s. The failure message lists
        // the rows that were seen.
        assertTrue(AppHarness.drawerRows(main).toString(), app.await(() -> AppHarness.drawerRows(main).contains(row), 30000));
        int position = AppHarness.drawerRows(main).indexOf(row);
        ListView drawer = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // The row view comes from the adapter rather than from the ListView's children, so a row
        // can be clicked without being laid out on screen.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
        app.idle();
    }

    /** Connects the robot as the drawer does. */
    void connect()
    {
        assertTrue(app.await(() -> AppHarness.drawerRows(main).contains("Robot1"), 30000));
        // Skips the click when the harness reports that Robot1 is already chosen.
        if (!AppHarness.chosen("Robot1"))
        {
            choose("Robot1");
        }
    }

    /** Connects the robot, then opens its storage page once the drawer lists it. */
    ARMediaStorage open()
    {
        connect();
        choose("Internal Memory");
        // Waiting for all three rows means the robot's listing has loaded before any test reads a
        // row.
        assertTrue(app.await(() -> main.getCenterFragment() instanceof ARMediaStorage && list().getAdapter() != null && list().getAdapter().getCount() == 3, 10000));
        return (ARMediaStorage) main.getCenterFragment();
    }

    ListView list()
    {
        return (ListView) main.getCenterFragment().getView().findViewById(com.renrinix.freeflight3.Media.R.id.list);
    }

    ARMediaMenuCell row(int position)
    {
        ListView list = list();
        // Builds a new cell from the adapter on every call, so its texts show the adapter's
        // current data.
        return (ARMediaMenuCell) list.getAdapter().getView(position, null, list);
    }

    void select(int position)
    {
        ListView list = list();
        // Clicks the row view from row(), passing its position as both the position and the id.
        list.performItemClick(row(position), position, position);
        app.idle();
    }

    void click(int id)
    {
        main.getCenterFragment().getView().findViewById(id).performClick();
        app.idle();
    }

    /** @return the last shown dialog that holds the text, once one does */
    Dialog dialogWith(String text)
    {
        // A one-element array, so that the lambda can store the match.
        Dialog[] found = new Dialog[1];
        app.await(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Walks from the most recently shown dialog backwards and stops at the first one whose
            // texts contain the text. A repeated dialog therefore returns its latest instance, and
            // dismissed dialogs are included.
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--)
            {
                if (texts(dialogs.get(i)).contains(text))
                {
                    found[0] = dialogs.get(i);
                }
            }
            return found[0] != null;
        }, 15000);
        // On timeout, the error lists the texts of every shown dialog to make the failure
        // readable.
        if (found[0] == null)
        {
            StringBuilder shown = new StringBuilder();
            for (Dialog dialog : ShadowDialog.getShownDialogs())
            {
                shown.append(texts(dialog));
            }
            throw new AssertionError("no dialog with " + text + " in " + shown);
        }
        return found[0];
    }

    static List<String> texts(Dialog dialog)
    {
        // Collects the texts of all views under the dialog's window.
        return AppHarness.texts(dialog.getWindow().getDecorView());
    }

    void press(Dialog dialog, String button)
    {
        // The label is looked up inside square brackets, which is the form that AppHarness.texts
        // must give a button's text for find to match it.
        View view = find(dialog.getWindow().getDecorView(), "[" + button + "]");
        assertNotNull(button + " in " + texts(dialog), view);
        view.performClick();
        app.idle();
    }

    private static View find(View view, String text)
    {
        // Only an ARButton can match. Other views are searched only through their children.
        if (view instanceof ARButton && AppHarness.texts(view).contains(text))
        {
            return view;
        }
        // Searches depth-first in child order and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
