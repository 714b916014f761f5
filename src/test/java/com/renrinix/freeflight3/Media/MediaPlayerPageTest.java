package com.renrinix.freeflight3.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * A player page as the player activity makes one for each media of the app's media folder (the
 * activity's share panel cannot be built yet, so the page is shown in a plain ARActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaPlayerPageTest
{
    private ActivityController<ARActivity> host;

    @After
    public void tearDown()
    {
        host.pause().stop().destroy();
    }

    private ARMediaPlayerFragment open(File media, BooleanSupplier shown) throws InterruptedException
    {
        host = Robolectric.buildActivity(ARActivity.class).setup();
        ARMediaPlayerFragment page = (ARMediaPlayerFragment) ARMediaPlayerFragment.newInstance(media.getPath());
        page.setIndex(0);
        host.get().setCenterFragment(page);
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return page;
    }

    private static File mediaFile(String name)
    {
        File folder = new File(Environment.getExternalStorageDirectory(), "Media/Jumping Robot");
        folder.mkdirs();
        return new File(folder, name);
    }

    @Test
    public void photoIsShownFullPage() throws Exception
    {
        File photo = mediaFile("Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg");
        Files.write(photo.toPath(), MjpegMovie.jpeg(Color.GREEN));
        ARMediaPlayerFragment[] page = new ARMediaPlayerFragment[1];
        page[0] = open(photo, () -> page[0] != null && page[0].getMainImage() != null && page[0].getMainImage().getDrawable() != null);
        assertEquals(ARMediaPlayerFragment.State.IMAGE, page[0].getCurrentState());
        assertNotNull(page[0].getMainImage().getDrawable());
        assertEquals(View.VISIBLE, page[0].getMainImage().getVisibility());
        assertEquals(View.GONE, page[0].getView().findViewById(R.id.VideoView1).getVisibility());
    }

    @Test
    public void robotVideoIsReadFrameByFrameWithItsDuration() throws Exception
    {
        // A robot's video: 50 JPEG frames of 40 ms, and the robot's description (pvat).
        byte[][] frames = new byte[50][];
        Arrays.fill(frames, MjpegMovie.jpeg(Color.RED));
        File video = MjpegMovie.write(mediaFile("Jumping_Robot_2016-03-14T090000+0100_3C4D5E6F.mp4"), 1000, new int[] {50, 40}, frames);
        assertTrue(ARMediaVideoAtoms.writePvat(video.getPath(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "2016-03-14T090000+0100"));

        ARMediaPlayerFragment[] page = new ARMediaPlayerFragment[1];
        page[0] = open(video, () -> page[0] != null && page[0].getView() != null && page[0].getView().findViewById(R.id.surfaceviewMjpeg).getVisibility() == View.VISIBLE);
        assertEquals(ARMediaPlayerFragment.State.MJPEG, page[0].getCurrentState());
        View view = page[0].getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.surfaceviewMjpeg).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.VideoView1).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals("00:00:02", ((TextView) view.findViewById(R.id.remaining_time)).getText().toString());
        assertEquals("Play", ((TextView) view.findViewById(R.id.play_pause)).getText().toString());
    }
}
