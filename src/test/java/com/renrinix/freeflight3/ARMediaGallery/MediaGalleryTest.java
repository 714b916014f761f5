/*
 * Runs the gallery end to end. A photo and a video built by MjpegMovie are written into the
 * Jumping Robot media folder, the app is started, and My gallery is chosen from the drawer. The
 * grid is checked for order, thumbnails and the video mark. A tap on the photo is then followed
 * into ARMediaPlayerActivity, whose intent extras and first shown page are checked. tearDown
 * removes the files so the shared folder starts empty.
 */
package com.renrinix.freeflight3.ARMediaGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.freeflight3.Media.ARMediaPlayerActivity;
import com.renrinix.freeflight3.Media.ARMediaPlayerFragment;
import com.renrinix.freeflight3.Media.ARViewPagerAdapter;
import com.renrinix.freeflight3.Media.MjpegMovie;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** "My gallery" as the drawer opens it, over a photo and a video transferred into the app's media folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaGalleryTest
{
    // The armedia stand-in fixes its folder at first load in this JVM: take it from there.
    private final File folder = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + "Jumping Robot");
    private AppHarness app;

    @After
    public void tearDown()
    {
        app.close();
        // Only the files are removed; the folder itself stays for later runs.
        for (File file : folder.listFiles())
        {
            file.delete();
        }
    }

    private static void assertThumbnail(View cell)
    {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // Both cells, photo and video, carry a 64 by 48 thumbnail bitmap.
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }

    @Test
    public void galleryListsTheMediaNewestFirstAndATapPlaysIt() throws Exception
    {
        // The player takes paths under the app's external storage: the one the media folder lies in.
        folder.mkdirs();
        // The folder's grandparent becomes external storage, so both media paths lie under it.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        // The names carry the dates, 12 March for the photo and 14 March for the video, and the
        // video is expected first as the newer.
        File photo = new File(folder, "Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg");
        Files.write(photo.toPath(), MjpegMovie.jpeg(Color.GREEN));
        // The video is made of 25 identical red frames.
        byte[][] frames = new byte[25][];
        Arrays.fill(frames, MjpegMovie.jpeg(Color.RED));
        File video = MjpegMovie.write(new File(folder, "Jumping_Robot_2016-03-14T090000+0100_3C4D5E6F.mp4"), 1000, new int[] {25, 40}, frames);

        app = new AppHarness();
        MainARActivity main = app.start(MainARActivity.class, null);
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf("My gallery");
        assertTrue(rows.toString(), position >= 0);
        ListView drawer = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
        // Waits up to ten seconds for the gallery to be in the centre with both media listed.
        assertTrue(app.await(() -> main.getCenterFragment() instanceof ARMediaGallery
                && ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount() == 2, 10000));
        assertEquals("My gallery", main.getTitle().toString());

        // Newest first: the video, shown by its first frame with a play mark, then the photo.
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        // Position 0 holds the video, the newer of the two.
        View videoCell = grid.getAdapter().getView(0, null, grid);
        assertThumbnail(videoCell);
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.video_indicator).getVisibility());
        assertTrue(((TextView) videoCell.findViewById(R.id.dateLabel)).getText().toString().contains("2016"));
        View photoCell = grid.getAdapter().getView(1, null, grid);
        assertThumbnail(photoCell);
        assertEquals(View.GONE, photoCell.findViewById(R.id.video_indicator).getVisibility());
        // With media present, the empty notice is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());

        // A tap on the photo opens the player on it, with the whole list.
        grid.performItemClick(photoCell, 1, 1);
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(ARMediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getAbsolutePath(), photo.getAbsolutePath()), started.getStringArrayListExtra("EXTRA_LIST_OF_GALLERY_ELEMENTS"));
        // The -1 default cannot pass for index 1, so this extra must be present.
        assertEquals(1, started.getIntExtra("EXTRA_INDEX_OF_MEDIA", -1));
        // -2 is used because -1 is a real orientation value (unspecified), so only a present extra
        // can match.
        assertEquals(main.getRequestedOrientation(), started.getIntExtra("EXTRA_MAIN_ACTIVITY_ORIENTATION", -2));

        // follow returns the activity started from main, here the player.
        ARMediaPlayerActivity player = (ARMediaPlayerActivity) app.follow(main);
        ViewPager pager = (ViewPager) player.findViewById(R.id.viewPager);
        // Item 1 of the pager is the photo's page, matching the index passed in.
        ARMediaPlayerFragment page = (ARMediaPlayerFragment) ((ARViewPagerAdapter) pager.getAdapter()).getAllItems().get(1);
        // Waits until the pager sits on that page and its image has a drawable.
        assertTrue(app.await(() -> pager.getCurrentItem() == 1 && page.getMainImage() != null && page.getMainImage().getDrawable() != null, 10000));
        assertEquals(ARMediaPlayerFragment.State.IMAGE, page.getCurrentState());
    }
}
