/*
 * Sets up a Robolectric run of the app's updater against two temporary folders. The constructor
 * points the updater manager's server folder and the utils manager's device storage at those
 * folders. start() builds the updater service and registers its binder for the service intent,
 * then starts the main activity. Tests then call connect(), open() and the dialog helpers, in that
 * order. open() wraps the progress circle's listener so every value it is given is also recorded
 * in shown. close() ends the app and the service and clears the JVM-wide properties, so the next
 * screen begins without them.
 */
package com.renrinix.freeflight3.ARUpdater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.updater.R;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app with a firmware server folder and a stand-in device storage of its own: its main
 * activity, the updater service bound as Android binds it, and the updater page the drawer opens.
 */
final class UpdaterScreen
{
    /**
     * Serves twice: as the key of the bundle in the notification dictionary, and as the prefix of
     * the software key read inside that bundle.
     */
    static final String VERSION = "DeviceControllerSettingsStateProductVersionChangedNotification";

    final Application context = RuntimeEnvironment.getApplication();
    final File server;
    final File deviceStorage;
    /** The progress values the page's circle showed, from 0 to 1. */
    final List<Float> shown = new ArrayList<>();
    AppHarness app;
    MainARActivity main;
    private ServiceController<ARUpdaterService> service;

    /**
     * The properties are set here, before start(), so the app and the service created later
     * already see these folders. They are JVM-wide, so only one screen should be live at a time.
     */
    UpdaterScreen() throws Exception
    {
        server = Files.createTempDirectory("arupdater-server").toFile();
        deviceStorage = Files.createTempDirectory("ardevice-storage").toFile();
        System.setProperty(ARUpdaterManager.SERVER_FOLDER_PROPERTY, server.getPath());
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, deviceStorage.getPath());
    }

    /**
     * Makes a file of exactly the given size by setting its length; no content is written. Missing
     * parent folders are created first. For example, plf(f, 1024) leaves f 1024 bytes long.
     */
    static void plf(File plf, int size) throws Exception
    {
        plf.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(plf, "rw"))
        {
            file.setLength(size);
        }
    }

    /** Where the app keeps a plf file: plfFolder/<product ID hex>/. */
    File phonePlf(String name)
    {
        // The first four characters of the name become the folder. For a name "abcd_x.plf" the
        // path is plfFolder/abcd/abcd_x.plf under the app's files directory. A name shorter than
        // four characters throws StringIndexOutOfBoundsException.
        return new File(context.getFilesDir(), "plfFolder/" + name.substring(0, 4) + "/" + name);
    }

    /**
     * The service is created before the activity starts. Robolectric then answers a bindService
     * for this intent with the binder from the service's own onBind, which is how the activity
     * reaches the same service instance.
     */
    void start()
    {
        app = new AppHarness();
        service = Robolectric.buildService(ARUpdaterService.class).create();
        Intent intent = new Intent(context, ARUpdaterService.class);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(context, ARUpdaterService.class), service.get().onBind(intent));
        main = app.start(MainARActivity.class, null);
    }

    /** Chooses a row of the drawer. */
    void choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        // Fails with the rows actually present, so a missing or retitled drawer row shows up in
        // the message.
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Lets the work posted by the click run, such as the fragment transaction, before the
        // caller looks at the page.
        app.idle();
    }

    /** Connects the stand-in device discovery lists under that name. */
    void connect(final String name)
    {
        assertTrue(app.await(() -> AppHarness.drawerRows(main).contains(name), 5000));
        // Choosing is skipped when the device is already chosen. Choosing the connected device
        // again disconnects it, as AppStart notes.
        if (!AppHarness.chosen(name))
        {
            choose(name);
        }
        // Waits until three things hold: a controller exists, the app state is started, and the
        // version notification has arrived. Tests can then compare deviceVersion() with the
        // server's files.
        assertTrue(app.await(() -> main.getDeviceController() != null && main.getDeviceControllerState() == MainARActivity.ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED
                && deviceVersion() != null, 15000));
    }

    String deviceVersion()
    {
        // Returns null until the device has sent its version notification; connect() waits on
        // exactly that.
        Bundle version = main.getDeviceController().getNotificationDictionary().getBundle(VERSION);
        return (version == null) ? null : version.getString(VERSION + "SoftwareKey");
    }

    /** Opens the updater page from the drawer and notes the progress its circle shows. */
    ARUpdaterFragment open()
    {
        return open("Updates");
    }

    /** The same, its row titled so (the title tells the updater's state). */
    ARUpdaterFragment open(String title)
    {
        choose(title);
        // The updater page lives inside the center MultiFragmentController, so it is looked up by
        // class there. It must already exist, which the idle in choose() ensures.
        ARUpdaterFragment page = ((MultiFragmentController) main.getCenterFragment()).getFragmentOfClass(ARUpdaterFragment.class);
        ARCircularSlider circle = (ARCircularSlider) page.getView().findViewById(R.id.arupdater_slider);
        // The page's own listener is kept and called after each value is recorded, so the page
        // still reacts to the circle as before.
        final ARCircularSlider.OnValueChangeListener shows = circle.getOnValueChangeListener();
        circle.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener()
        {
            @Override
            public void onValueChange(ARCircularSlider view, float value)
            {
                shown.add(value);
                shows.onValueChange(view, value);
            }
        });
        return page;
    }

    ARAlertDialog dialog()
    {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an ARAlertDialog that is still showing. A dismissed
        // dialog therefore counts as no dialog.
        return (dialog instanceof ARAlertDialog && dialog.isShowing()) ? (ARAlertDialog) dialog : null;
    }

    /** Waits for a dialog whose message starts so ("" for the one with the product list). */
    void awaitDialog(final String message, long ms)
    {
        // dialog() is read again on every check, because a newer dialog may replace the latest one
        // between checks. The empty message matches on the presence of a ListView, not on text.
        BooleanSupplier shows = () -> dialog() != null && (message.isEmpty() ? dialog().getFirstElement(ListView.class) != null
                : dialog().getMessage() != null && dialog().getMessage().startsWith(message));
        assertTrue("dialog " + message + ", shown: " + (dialog() == null ? null : AppHarness.texts(dialog().getWindow().getDecorView())), app.await(shows, ms));
    }

    /** The rows of the dialog's product list. */
    List<String> listed()
    {
        List<String> rows = new ArrayList<>();
        // Expects a showing dialog with a list; each row view is built fresh with no view to
        // reuse, and its product_name label is read.
        ListView list = (ListView) dialog().getFirstElement(ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            rows.add(((ARLabel) list.getAdapter().getView(i, null, list).findViewById(R.id.product_name)).getText().toString());
        }
        return rows;
    }

    void press(String text)
    {
        // Matches the button text exactly; after the click the harness idles so the dialog's
        // action has run before returning.
        for (View button : dialog().getElementList(ARButton.class))
        {
            if (((ARButton) button).getText().equals(text))
            {
                button.performClick();
                app.idle();
                return;
            }
        }
        throw new AssertionError("no [" + text + "] in " + AppHarness.texts(dialog().getWindow().getDecorView()));
    }

    boolean showedProgress()
    {
        for (float value : shown)
        {
            // Only values strictly between 0 and 1 count as progress. For example, [0, 1] gives
            // false, while [0, 0.4, 1] gives true.
            if (value > 0 && value < 1)
            {
                return true;
            }
        }
        return false;
    }

    void close()
    {
        // The null checks let close() run after a start() that failed or never happened.
        if (app != null)
        {
            app.close();
        }
        if (service != null)
        {
            service.destroy();
        }
        // Also clears the device list that a test may have set for discovery.
        System.clearProperty("ardiscovery.devices");
        System.clearProperty(ARUpdaterManager.SERVER_FOLDER_PROPERTY);
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }
}
