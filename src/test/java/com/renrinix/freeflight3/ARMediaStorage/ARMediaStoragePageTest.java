/*
 * Drives the media storage page of a connected robot through MediaScreen, which fills the robot's
 * storage with two photos and a video and opens the page from the drawer. The first test checks
 * the newest-first order, the row labels, the summary and free-space labels, and the media-type
 * filters. The second selects every row, transfers the rows to the phone and then deletes them
 * from the robot. The third points the storage property at a path that cannot exist so the
 * transfer fails, then restores the path and retries the same selection. Each test gets a fresh
 * temporary folder and a fresh app, and tearDown closes both.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARMediaStoragePageTest
{
    /**
     * Recreated for every test, so each MediaScreen gets its own robot storage under a new folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaScreen screen;

    @Before
    public void setUp() throws Exception
    {
        screen = new MediaScreen(folder.newFolder("robot"));
    }

    @After
    public void tearDown()
    {
        screen.close();
    }

    /**
     * Reads the summary label of the center fragment. It follows the current filter, so tests read
     * it again after each checkbox click.
     */
    private String centerText()
    {
        return ((ARLabel) screen.main.getCenterFragment().getView().findViewById(R.id.media_count_center_label)).getText().toString();
    }

    @Test
    public void storagePageListsTheRobotsMediaNewestFirstAndFiltersThem()
    {
        // Rows follow the date in the file names in descending order: the video of the 14th is row
        // 0, the photo of the 13th is row 1 and the photo of the 12th is row 2.
        screen.open();
        ARMediaMenuCell video = screen.row(0);
        assertEquals("March 14, 2016", video.getDateText());
        assertEquals("09:00:00", video.getTimeText());
        assertEquals(View.VISIBLE, video.findViewById(R.id.playIcon).getVisibility());
        ARMediaMenuCell photo = screen.row(2);
        assertEquals("March 12, 2016", photo.getDateText());
        // The time is taken from the T134524 part of the name as 13:45:24; the +0100 offset is not
        // applied to it.
        assertEquals("13:45:24", photo.getTimeText());
        assertEquals(View.GONE, photo.findViewById(R.id.playIcon).getVisibility());
        // The free-space check that follows works out as (4096 − 128) MB = 3968 MB, which divided
        // by 1024 is 3.875 and is shown as 3.88 GB.
        assertEquals("1 VIDEO, 2 PHOTOS", centerText());
        // The robot's storage: 4096 MB, 128 MB used.
        assertEquals("3.88 GB free", ((TextView) screen.main.getCenterFragment().getView().findViewById(R.id.free_space_textview)).getText().toString());

        // Filtering completes after the click returns, so each click is followed by an await on
        // the adapter count rather than a direct check.
        screen.click(R.id.photoCheckBox);
        assertTrue(screen.app.await(() -> screen.list().getAdapter().getCount() == 2, 5000));
        assertEquals("2 PHOTOS", centerText());
        // With videos hidden, the newest remaining row is the photo of the 13th.
        assertEquals("March 13, 2016", screen.row(0).getDateText());
        screen.click(R.id.videoCheckBox);
        assertTrue(screen.app.await(() -> screen.list().getAdapter().getCount() == 1, 5000));
        assertEquals("1 VIDEO", centerText());
        // All three rows come back, so the filters only hide rows and do not remove them.
        screen.click(R.id.allMediaCheckBox);
        assertTrue(screen.app.await(() -> screen.list().getAdapter().getCount() == 3, 5000));
    }

    @Test
    public void transferCopiesTheSelectedMediaToThePhoneThenDeletingRemovesThemFromTheRobot() throws Exception
    {
        screen.open();
        for (int i = 0; i < 3; i++)
        {
            // Selects each of the three rows in turn. The bottom bar is expected once rows are
            // selected.
            screen.select(i);
        }
        View bar = screen.main.getCenterFragment().getView().findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(AppHarness.texts(bar).toString(), AppHarness.texts(bar).contains("3 media selected"));

        // The transfer button first opens a confirmation dialog; the copy runs only after OK is
        // pressed.
        screen.click(R.id.transfer_button);
        screen.press(screen.dialogWith("Transfer the selected media to this phone?"), "OK");
        // The copy is finished once the summary dialog is shown, so the byte comparison below does
        // not race it.
        Dialog done = screen.dialogWith("3 media transferred");
        for (String name : MediaScreen.NAMES)
        {
            // Each phone copy must equal the robot's file byte for byte.
            assertArrayEquals(name, Files.readAllBytes(new File(screen.deviceMedia, name).toPath()), Files.readAllBytes(new File(screen.localFolder, name).toPath()));
        }
        // The progress dialog ended with every file done.
        Dialog progress = screen.dialogWith("TRANSFERRING");
        // dialogWith also finds dismissed dialogs, because it searches every dialog that has been
        // shown, not only the visible ones.
        assertFalse(progress.isShowing());
        assertEquals(100, ((ARProgressBar) progress.findViewById(R.id.progressBar1)).getProgress(), 0);
        assertEquals("File : 3/3", ((ARLabel) progress.findViewById(R.id.label1)).getText().toString());

        // This removes the files from the robot's storage only. The phone copies must stay, hence
        // the count of 3 below.
        screen.press(done, "DELETE FROM DEVICE");
        assertTrue(screen.app.await(() -> screen.deviceMedia.list().length == 0 && screen.list().getAdapter().getCount() == 0, 10000));
        assertEquals(3, screen.localFolder.list().length);
    }

    @Test
    public void transferFromARobotWhoseStorageHasGoneEndsWithAnError() throws Exception
    {
        screen.open();
        // Only row 0, the video, is selected.
        screen.select(0);
        File gone = folder.newFile("gone");
        // A path beneath a plain file can never be a directory, so any read of the robot's storage
        // fails from here on.
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, new File(gone, "storage").getPath());

        screen.click(R.id.transfer_button);
        screen.press(screen.dialogWith("Transfer the selected media to this phone?"), "OK");
        Dialog error = screen.dialogWith("The operation could not be completed.");
        assertTrue(MediaScreen.texts(error).toString(), MediaScreen.texts(error).contains("Error"));
        // Either no local folder exists or it does not contain the video, so the failed transfer
        // leaves no copy behind.
        assertFalse(screen.localFolder.exists() && Arrays.asList(screen.localFolder.list()).contains(MediaScreen.NAMES[2]));

        // Once the robot is back, the same media can be transferred again.
        screen.press(error, "OK");
        // Pointing the property back at root restores the storage. The earlier selection is still
        // held, because the transfer below copies the video without selecting it again.
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, screen.root.getPath());
        screen.click(R.id.transfer_button);
        screen.press(screen.dialogWith("Transfer the selected media to this phone?"), "OK");
        screen.dialogWith("1 media transferred");
        // Afterwards only the video is on the phone.
        assertArrayEquals(new String[] {MediaScreen.NAMES[2]}, screen.localFolder.list());
    }
}
