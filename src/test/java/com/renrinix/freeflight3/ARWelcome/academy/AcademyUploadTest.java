/*
 * Tests how runs are sent to the academy. An AcademyApp over a temporary folder, with one account
 * and two run files, is made before each test. The upload tests check the files removed and the
 * returned counts, with and without a matching sign-in. The controller tests build an
 * AcademyController and watch its listener callbacks. One watches runs on the device storage being
 * downloaded into the local ones. The other watches runs kept offline being sent after a
 * network-status broadcast. tearDown closes the academy after each test.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The welcome screen's academy controller sending the runs downloaded from the drones. */
@RunWith(RobolectricTestRunner.class)
public class AcademyUploadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
        academy.createAccount("Ivy", "pw", "ivy@example.com");
        // The two files differ in their four-character name prefix. The test later reads the
        // product ID 0x090e back for the run named 090e_plane.
        first = AcademyApp.writeRun("0901_first.pud", "20240501100000", 3, 48.85, 2.35);
        second = AcademyApp.writeRun("090e_plane.pud", "20240502100000", 3, 48.86, 2.36);
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    @Test
    public void runsGoToTheSignedInPilotAndTheAcademyHomeCountsThem()
    {
        AcademyApp.signedIn("Ivy", "pw");
        // The second element tracks what getPilotingCount returns afterwards: 2 once both runs are
        // sent, -1 when nothing is.
        assertArrayEquals(new int[] {0, 2}, academy.upload(0));
        assertFalse(first.exists() || second.exists());
        assertEquals(2, AcademyDataCollectionUtils.getPilotingCount());
        // A run of a product the academy does not take is kept private.
        List<ARAcademyRun> runs = academy.runsOf("Ivy", "pw");
        assertEquals(0x090e, runs.get(0).getProductId());
        assertFalse(runs.get(0).getVisible());
        assertTrue(runs.get(1).getVisible());

        academy.openAcademy();
        ARWelcomeAdacemyFragment home = academy.await(ARWelcomeAdacemyFragment.class);
        // The label is updated after the page opens, so the check waits; its text matches the
        // count of 2 set by the upload.
        assertTrue(academy.app.await(() -> "2 pilotings".equals(text(home, R.id.aracademy_welcome_runs_label)), 5000));
        assertEquals("Signed in as Ivy", text(home, R.id.aracademy_welcome_user_label));
    }

    @Test
    public void nothingIsSentWithoutASignedInPilotOrWithAWrongPassword()
    {
        assertArrayEquals(new int[] {2, -1}, academy.upload(2));
        // A sign-in whose password differs from the account's gives the same result as no sign-in:
        // nothing sent and both files kept.
        AcademyApp.signedIn("Ivy", "changed elsewhere");
        assertArrayEquals(new int[] {2, -1}, academy.upload(2));
        assertTrue(first.exists() && second.exists());
        assertEquals(0, academy.runsOf("Ivy", "pw").size());
        assertEquals(-1, AcademyDataCollectionUtils.getPilotingCount());
        // a known count grows with each run sent; an unknown one stays unknown
        assertEquals(-1, AcademyDataCollectionUtils.increasePilotingCountByOne());
        AcademyDataCollectionUtils.setPilotingCount(4);
        assertEquals(5, AcademyDataCollectionUtils.increasePilotingCountByOne());
    }

    private static String text(ARWelcomeAdacemyFragment home, int id)
    {
        return ((ARLabel) home.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void runsOfTheConnectedDroneAreDownloadedThenSent() throws Exception
    {
        File device = folder.newFolder();
        // Points the utils manager at this folder as the device's storage, where the downloader
        // looks under internal_000/academy. The finally block clears it so later tests don't see
        // it.
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, device.getPath());
        File onDrone = new File(device, "internal_000/academy/0901_third.pud");
        onDrone.getParentFile().mkdirs();
        // Moving the first run onto the device leaves one run there and one local. A full download
        // should end at 0 downloadable and 2 local, with the device copy gone.
        Files.move(first.toPath(), onDrone.toPath());
        try
        {
            // Both counts start at -1, so the wait can tell "no callback yet" from a real 0.
            final int[] counts = {-1, -1};
            AcademyController controller = new AcademyController(ARApplication.getAppContext(), new AcademyController.AcademyControllerListener()
            {
                @Override
                public void onUserInfoChanged(int localFileCount, int academyFileCount)
                {
                }

                @Override
                public void onDownloadInfoChanged(int downloadableFileCount, int localFileCount)
                {
                    counts[0] = downloadableFileCount;
                    counts[1] = localFileCount;
                }
            });
            // The device service's product ID, 0x0901, is the same as the name prefix of the run
            // put on the device.
            controller.startDownloader(new ARDiscoveryDeviceService("Bebop", new ARDiscoveryDeviceNetService("Bebop", "192.168.42.1", 44444), 0x0901));
            assertTrue(academy.app.await(() -> counts[0] == 0 && counts[1] == 2, 10000));
            controller.close();
            assertFalse(onDrone.exists());

            AcademyApp.signedIn("Ivy", "pw");
            assertArrayEquals(new int[] {0, 2}, academy.upload(0));
            // The uuid is the file name without its .pud extension. It is at index 1 because the
            // 090e run comes first.
            assertEquals("0901_third", academy.runsOf("Ivy", "pw").get(1).getUuid());
        }
        finally
        {
            System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
        }
    }

    @Test
    public void runsKeptWhileOfflineAreSentWhenTheInternetComesBack()
    {
        AcademyApp.signedIn("Ivy", "pw");
        // The Internet is reported missing before the controller is built, so its first attempt
        // sends nothing and the runs stay local.
        AcademyApp.internet(false);
        final int[] left = {-1};
        AcademyController controller = new AcademyController(ARApplication.getAppContext(), new AcademyController.AcademyControllerListener()
        {
            @Override
            public void onUserInfoChanged(int localFileCount, int academyFileCount)
            {
                left[0] = localFileCount;
            }

            @Override
            public void onDownloadInfoChanged(int downloadableFileCount, int localFileCount)
            {
            }
        });
        try
        {
            // Reads the controller's private academyManager field through reflection and waits
            // until it is set before the broadcast is sent.
            assertTrue(academy.app.await(() -> ReflectionHelpers.getField(controller, "academyManager") != null, 10000));
            // The network service finds the Internet again and tells the app.
            AcademyApp.internet(true);
            // Sent on the local broadcast manager with reachability true, the form the
            // controller's network-status listener receives.
            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).sendBroadcast(
                    new Intent(ARNetworkStatusReceiver.ARNETWORKSTATUS_NOTIFICATION_STATUS_CHANGED).putExtra(ARNetworkStatusReceiver.IsInternetReachableIntentKey, true));
            // left starts at -1, so reaching 0 shows a callback reported no local file left,
            // meaning both runs went out.
            assertTrue(academy.app.await(() -> left[0] == 0, 10000));
        }
        finally
        {
            controller.close();
        }
        assertFalse(first.exists() || second.exists());
        assertEquals(2, academy.runsOf("Ivy", "pw").size());
    }
}
