/*
 * Drives ARMediaStorageListAdapter directly with four dated media items and a listener that counts
 * finished filter passes. waitForFilter runs one filter call and pumps the main looper until that
 * pass reports back, so each check sees the finished list. The test covers a selection kept after
 * a filter hides it, positions that follow the sorted, filtered list, and a swapped-in list shown
 * under the filter already set.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.model.MediaItem;
import com.renrinix.freeflight3.model.MediaItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules of the storage list the page does not show: selections across filters, a new list under a filter. */
@RunWith(RobolectricTestRunner.class)
public class ARMediaStorageListAdapterTest
{
    /**
     * onReady and onFilterComplete both increment it, so any finished pass moves it by one.
     */
    private int filterPasses;

    private final ARMediaStorageListAdapter.AdapterListener listener = new ARMediaStorageListAdapter.AdapterListener()
    {
        @Override
        public void onReady()
        {
            filterPasses++;
        }

        @Override
        public void onFilterComplete()
        {
            filterPasses++;
        }
    };

    private static MediaItem item(String date, MEDIA_TYPE_ENUM type)
    {
        ARMediaObject media = new ARMediaObject();
        media.date = date;
        media.mediaType = type;
        // The name joins the product prefix, the date and an extension chosen by type.
        media.name = "Jumping_Robot_" + date + (type == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO ? ".mp4" : ".jpg");
        media.filePath = "internal_000/Jumping_Robot/media/" + media.name;
        return new MediaItem(media);
    }

    private void waitForFilter(Runnable filter) throws InterruptedException
    {
        int passes = filterPasses;
        filter.run();
        // Polls up to 200 times at 10 ms, about two seconds, running main-looper work in between.
        // It stops as soon as a pass is reported.
        for (int i = 0; i < 200 && filterPasses == passes; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one pass must have completed: none means a timeout, more means an extra pass.
        assertEquals(passes + 1, filterPasses);
    }

    private static String[] dates(ARMediaStorageListAdapter adapter)
    {
        String[] dates = new String[adapter.getCount()];
        for (int i = 0; i < dates.length; i++)
        {
            dates[i] = ((MediaItem) adapter.getItem(i)).getDate();
        }
        return dates;
    }

    @Test
    public void selectionsHiddenByAFilterAreKeptAndANewListKeepsTheFilter() throws InterruptedException
    {
        MediaItem photo1 = item("2016-03-12T134524+0100", MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO);
        MediaItem video = item("2016-03-14T090000+0100", MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO);
        MediaItem photo2 = item("2016-03-13T101010+0100", MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO);
        MediaItem photo3 = item("2015-12-31T235959+0100", MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO);
        Set<String> selected = new HashSet<>();
        ARMediaStorageListAdapter adapter = new ARMediaStorageListAdapter(RuntimeEnvironment.getApplication(),
                ARDiscoveryService.getProductID(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS),
                new MediaItemList(null, null, new MediaItem[] {photo1, video, photo2}), listener, selected);
        waitForFilter(adapter::resetFilter);

        // The video (newest, first) is selected, then hidden by the photo filter: it is still part of the selection.
        adapter.checkBoxCheckStateChanged(true, 0);
        waitForFilter(adapter::filterPhoto);
        // Under the photo filter the list is photo2 (13 March), then photo1 (12 March), so
        // position 1 selects photo1.
        adapter.checkBoxCheckStateChanged(true, 1);
        // The hidden video is still returned along with photo1.
        assertArrayEquals(new MediaItem[] {photo1, video}, adapter.getSelectedMediaItem());

        // A new list from the device is shown through the same filter.
        waitForFilter(() -> adapter.swapList(new MediaItemList(null, null, new MediaItem[] {photo3, video, photo2})));
        // The video is filtered out and the photos come newest first: photo2, then photo3.
        assertArrayEquals(new String[] {"2016-03-13T101010+0100", "2015-12-31T235959+0100"}, dates(adapter));
    }
}
