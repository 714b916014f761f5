/*
 * Runs the updater page over UpdaterScreen, which is created fresh before each test and closed
 * after it. Each test places .plf files in the server folder or in phone storage and either
 * records a last-connected product version or connects a device. It then opens the page and waits
 * for dialogs by title. Progress values gathered in screen.shown and the sizes of the copied files
 * show whether a download or upload really ran.
 */
package com.renrinix.freeflight3.ARUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.updater.R;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The updater page the drawer opens, over a firmware server folder and the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdaterPageTest
{
    private UpdaterScreen screen;

    @Before
    public void setUp() throws Exception
    {
        screen = new UpdaterScreen();
    }

    @After
    public void tearDown()
    {
        screen.close();
    }

    @Test
    public void listsTheProductsAndDownloadsTheNewerFirmware() throws Exception
    {
        // 2 << 20 is 2,097,152 bytes; the file name carries version 4.1.0, which the listing
        // reports as available.
        UpdaterScreen.plf(new File(screen.server, "0902_4.1.0.plf"), 2 << 20);
        // The page lists the products used before (the app records a connected device's version).
        FirmwareVersionChecker.addProductToLastConnectedFirmwareVersion(screen.context, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "4.0.6");
        screen.start();
        screen.open();

        screen.awaitDialog("", 5000);
        // The row compares the server's 4.1.0 with the 4.0.6 recorded for the product.
        assertEquals(Arrays.asList("Jumping Robot : available 4.1.0 - yours: 4.0.6"), screen.listed());
        screen.press("OK");

        // Without a device to send it to, the page asks for one once the file is in.
        screen.awaitDialog("Connect your product", 10000);
        assertTrue(screen.shown.toString(), screen.showedProgress());
        // The last progress value is 1, so the download ran to completion before the connect
        // dialog appeared.
        assertEquals(Float.valueOf(1f), screen.shown.get(screen.shown.size() - 1));
        // The copy in phone storage has the server file's full 2,097,152 bytes.
        assertEquals(2 << 20, screen.phonePlf("0902_4.1.0.plf").length());
    }

    @Test
    public void uploadsToTheDeviceWhichThenReportsTheNewVersion() throws Exception
    {
        // A firmware downloaded before, newer than the device's 4.0.6 (a product the other tests leave alone:
        // the stand-in device keeps the version uploaded).
        UpdaterScreen.plf(screen.phonePlf("0906_4.1.0.plf"), 1 << 20);
        // Lists the discoverable devices as product enum name and device name, separated by a
        // colon.
        System.setProperty("ardiscovery.devices", "ARDISCOVERY_PRODUCT_JS_EVO_RACE:Racer1");
        screen.start();
        screen.connect("Racer1");
        assertEquals("4.0.6", screen.deviceVersion());
        ARUpdaterFragment page = screen.open();

        screen.awaitDialog("A new firmware is ready", 5000);
        assertEquals("4.0.6 -> 4.1.0", ((TextView) page.getView().findViewById(R.id.arupdater_version_info_label)).getText().toString());
        // Clearing the list means showedProgress below counts only the upload's progress.
        screen.shown.clear();
        screen.press("OK");
        screen.awaitDialog("The firmware has been sent", 10000);
        assertTrue(screen.shown.toString(), screen.showedProgress());
        // The device storage holds the whole 1,048,576-byte file under the same name.
        assertEquals(1 << 20, new File(screen.deviceStorage, "0906_4.1.0.plf").length());

        // Restarting the product installs it: the device reports 4.1.0, and the page finds it up to date.
        screen.press("OK");
        // Polls for up to 5000 ms until the device reports the installed version.
        assertTrue(screen.app.await(() -> "4.1.0".equals(screen.deviceVersion()), 5000));
        // (After an upload the drawer titles the updater so.)
        screen.choose("Legal mentions");
        screen.open("Updating…");
        screen.awaitDialog("Your product is up to date", 5000);
    }

    @Test
    public void anEmptyServerFolderGivesNothingToDownload() throws Exception
    {
        FirmwareVersionChecker.addProductToLastConnectedFirmwareVersion(screen.context, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "4.0.6");
        screen.start();
        screen.open();

        screen.awaitDialog("No firmware update found", 5000);
        // No progress was shown and no plfFolder directory was created, so nothing was downloaded.
        assertFalse(screen.shown.toString(), screen.showedProgress());
        assertFalse(new File(screen.context.getFilesDir(), "plfFolder").exists());
    }
}
