/*
 * Tests FirmwareVersionChecker's blacklist against a firmware server folder, which is set through
 * a system property and points at a temp directory holding blacklist.txt. Network reachability is
 * faked with the app's local status broadcast. The test stores one version through the app's
 * server check, then lets the updater library read a changed list, then reruns the app's onCreate
 * offline with the folder gone. It expects the stored list merged with the library's. tearDown
 * resets the reachability broadcast, the property and the library's static map, because all three
 * outlive a single test.
 */
package com.renrinix.freeflight3.ARUpdater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloader;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.freeflight3.application.MainApplication;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** The blacklisted firmware versions: read from the server by the app's daily check, and at start from what the updater library holds. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBlacklistTest
{
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    private void online(boolean reachable)
    {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ARNetworkStatusReceiver.ARNETWORKSTATUS_NOTIFICATION_STATUS_CHANGED)
                .putExtra(ARNetworkStatusReceiver.IsInternetReachableIntentKey, reachable));
        // Idling the main looper delivers the broadcast to its receivers before the next step
        // reads reachability.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean blacklisted(String version)
    {
        // Every check here asks about the same product, so each version string is all that varies.
        return FirmwareVersionChecker.isBlacklistFirmwareAlertNeeded(app, version, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS);
    }

    @After
    public void tearDown() throws Exception
    {
        online(false);
        System.clearProperty(ARUpdaterManager.SERVER_FOLDER_PROPERTY);
        // The library keeps the blacklist it last read for the process, which outlives this test:
        // a later test's app start would add 4.0.6 (the stand-in robot's version) to its blacklist.
        Field last = ARUpdaterDownloader.class.getDeclaredField("lastBlacklist");
        last.setAccessible(true);
        ((Map<?, ?>) last.get(null)).clear();
    }

    @Test
    public void startAddsWhatTheUpdaterLibraryReadToTheStoredBlacklist() throws Exception
    {
        File server = Files.createTempDirectory("arupdater-server").toFile();
        System.setProperty(ARUpdaterManager.SERVER_FOLDER_PROPERTY, server.getPath());
        // Each line gives a product code and a version.
        Files.write(new File(server, "blacklist.txt").toPath(), "0902 4.0.5\n".getBytes());
        // Reachability has to be true before the server check runs.
        online(true);
        FirmwareVersionChecker.checkFirmwareVersionsOnServer(app);
        assertTrue(blacklisted("4.0.5"));

        // The server then lists 4.0.6 only, and the updater library reads it while checking updates.
        Files.write(new File(server, "blacklist.txt").toPath(), "# changed\n0902 4.0.6\n".getBytes());
        ARUpdaterDownloader library = new ARUpdaterManager().getARUpdaterDownloader();
        // Gives the library the app's files directory and a current version of "0.0.0", leaving
        // every other argument null.
        library.createUpdaterDownloader(app.getFilesDir().getPath(), null, "0.0.0", null, null, null, null, null, null, null, null);
        library.getBlacklistedVersionSync(true);
        // The library's read alone leaves the app's answer for 4.0.6 unchanged; the version only
        // appears after the next start.
        assertFalse(blacklisted("4.0.6"));

        // The next start, offline and with the server gone, keeps what was stored and adds what the library holds.
        online(false);
        // The folder no longer exists, so the server cannot be read during the restart.
        System.setProperty(ARUpdaterManager.SERVER_FOLDER_PROPERTY, new File(server, "gone").getPath());
        // Running onCreate again on the same application stands for the next app start.
        app.onCreate();
        assertTrue(blacklisted("4.0.5"));
        assertTrue(blacklisted("4.0.6"));
        // An unlisted version still gives false, so the checks above are not passing for every
        // version.
        assertFalse(blacklisted("4.0.7"));
    }
}
