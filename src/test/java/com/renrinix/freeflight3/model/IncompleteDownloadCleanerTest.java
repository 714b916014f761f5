/*
 * Checks the cleaner of unfinished downloads against files whose age is set through their
 * modification time. The test creates empty files in two product folders under the mass-storage
 * media path, runs clean once, and asserts which files survive; tearDown empties the folders
 * afterwards.
 */
package com.renrinix.freeflight3.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrinix.arsdk.armedia.ARMediaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class IncompleteDownloadCleanerTest
{
    /**
     * One hour in milliseconds, as a long, so multiples such as 1000 * HOUR do not overflow int.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final File robot = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + "Jumping Robot");
    private final File drone = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + "Quadcopter");

    private static File file(File folder, String name, long ageMs) throws IOException
    {
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        // Backdates the file; ageMs 25 * HOUR makes it 25 hours old.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    @After
    public void tearDown()
    {
        for (File folder : new File[] {robot, drone})
        {
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
            {
                files[i].delete();
            }
        }
    }

    @Test
    public void onlyPartialDownloadsOlderThanADayAreRemovedInEveryProductsFolder() throws IOException
    {
        // The ages 25 and 23 hours sit on either side of the one-day limit.
        File oldPartial = file(robot, "downloading_Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg", 25 * HOUR);
        File recentPartial = file(robot, "downloading_Jumping_Robot_2016-03-13T101010+0100_2B3C4D5E.mp4", 23 * HOUR);
        // Old, but without the downloading_ prefix, so age alone does not remove it.
        File oldMedia = file(robot, "Jumping_Robot_2016-03-10T101010+0100_2B3C4D5E.jpg", 1000 * HOUR);
        File otherProduct = file(drone, "downloading_Quadcopter_2016-03-12T134524+0100_1A2B3C4D.mp4", 48 * HOUR);

        IncompleteDownloadCleaner.clean();

        assertFalse(oldPartial.exists());
        assertFalse(otherProduct.exists());
        assertTrue(recentPartial.exists());
        assertTrue(oldMedia.exists());
        // Two files are left: the recent partial download and the finished media.
        assertEquals(2, robot.list().length);
    }
}
