/*
 * Robolectric test of the media player activity opened on two files placed in the app's media
 * folder: a one-colour JPEG photo, and an MJPEG movie with a pvat atom written by MjpegMovie. The
 * test binds the sharing service the same way FacebookAccountTest does. It then starts
 * ARMediaPlayerActivity with the list of paths and index 0. The photo page must reach the IMAGE
 * state. After the pager moves to index 1, the video page must reach the MJPEG state with its
 * bottom bar, its duration and a Play label. The await helper drives the main looper while it
 * polls, because loading finishes on it. tearDown ends the activity and the service, then empties
 * the folder. The landscape 800x480 dp qualifiers fix the screen the activity is laid out on.
 */
package com.renrinix.freeflight3.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight3.ARSocialNetworkService;
import com.renrinix.freeflight3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The player activity opened on media transferred into the app's media folder, one page a media, as a gallery opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaPlayerPageTest
{
    // The app's media folder (ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH) as the app has it: under this run's external storage.
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Media/Jumping Robot");
    /**
     * Kept so tearDown can take the activity down through its lifecycle.
     */
    private ActivityController<ARMediaPlayerActivity> player;
    private ServiceController<ARSocialNetworkService> sharing;

    @After
    public void tearDown()
    {
        // The calls go pause, stop, destroy, which is the order Android runs them in.
        player.pause().stop().destroy();
        sharing.destroy();
        // Only the files are deleted; the folder stays, and the next test's mkdirs accepts it.
        for (File file : folder.listFiles())
        {
            file.delete();
        }
    }

    /**
     * Polls up to 200 times, about 4 s in all. Each round advances the main looper's clock by 20
     * ms and also sleeps 20 ms of real time, so work on other threads can post back. The last
     * check is returned so the caller can assert on it.
     */
    private static boolean await(BooleanSupplier shown) throws InterruptedException
    {
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return shown.getAsBoolean();
    }

    @Test
    public void transferredPhotoAndRobotVideoShowInThePlayer() throws Exception
    {
        folder.mkdirs();
        File photo = new File(folder, "Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg");
        Files.write(photo.toPath(), MjpegMovie.jpeg(Color.GREEN));
        // A robot's video: 50 JPEG frames of 40 ms, and the robot's description (pvat).
        byte[][] frames = new byte[50][];
        // Every slot holds the same array; the writer only reads the frames.
        Arrays.fill(frames, MjpegMovie.jpeg(Color.RED));
        // With timescale 1000 and one stts pair of 50 samples × 40 units, the movie lasts 2000
        // units, or 2 s, which shows below as remaining time 00:00:02.
        File video = MjpegMovie.write(new File(folder, "Jumping_Robot_2016-03-14T090000+0100_3C4D5E6F.mp4"), 1000, new int[] {50, 40}, frames);
        // writePvat reports success as true; the video page is checked only after this atom is
        // present.
        assertTrue(ARMediaVideoAtoms.writePvat(video.getPath(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "2016-03-14T090000+0100"));

        // The share panel's service, bound as Android binds it.
        Application app = RuntimeEnvironment.getApplication();
        sharing = Robolectric.buildService(ARSocialNetworkService.class).create();
        Intent bind = new Intent(app, ARSocialNetworkService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ARSocialNetworkService.class), sharing.get().onBind(bind));

        // The extras carry the gallery's list of paths and the start index; index 0 opens on the
        // photo.
        Intent intent = new Intent(app, ARMediaPlayerActivity.class)
                .putStringArrayListExtra("EXTRA_LIST_OF_GALLERY_ELEMENTS", new ArrayList<>(Arrays.asList(photo.getPath(), video.getPath())))
                .putExtra("EXTRA_INDEX_OF_MEDIA", 0);
        // setup runs create, start, resume and visible, so pages exist when they are read.
        player = Robolectric.buildActivity(ARMediaPlayerActivity.class, intent).setup();
        ARMediaPlayerFragment photoPage = (ARMediaPlayerFragment) player.get().pages.get(0);
        // The drawable is set after the page loads, so the test waits for it before checking state
        // and visibility.
        assertTrue(await(() -> photoPage.getMainImage() != null && photoPage.getMainImage().getDrawable() != null));
        assertEquals(ARMediaPlayerFragment.State.IMAGE, photoPage.getCurrentState());
        assertEquals(View.VISIBLE, photoPage.getMainImage().getVisibility());
        assertEquals(View.GONE, photoPage.getView().findViewById(R.id.VideoView1).getVisibility());

        // The next page: the video is read frame by frame, with its duration.
        ((ViewPager) player.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        ARMediaPlayerFragment videoPage = (ARMediaPlayerFragment) player.get().pages.get(1);
        // The MJPEG surface becomes visible once the page has read the movie, so the test waits
        // for it before checking.
        assertTrue(await(() -> videoPage.getView() != null && videoPage.getView().findViewById(R.id.surfaceviewMjpeg).getVisibility() == View.VISIBLE));
        assertEquals(ARMediaPlayerFragment.State.MJPEG, videoPage.getCurrentState());
        View view = videoPage.getView();
        assertEquals(View.GONE, view.findViewById(R.id.VideoView1).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottom_bar).getVisibility());
        // Before playback the remaining time is the whole 2 s duration.
        assertEquals("00:00:02", ((TextView) view.findViewById(R.id.remaining_time)).getText().toString());
        assertEquals("Play", ((TextView) view.findViewById(R.id.play_pause)).getText().toString());
        assertFalse(player.get().isFinishing());
    }
}
