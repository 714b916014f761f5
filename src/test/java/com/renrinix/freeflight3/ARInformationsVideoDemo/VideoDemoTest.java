/*
 * Opens the video demo from the drawer and checks that it plays the app's raw demo video with the
 * action bar hidden. It then checks that back returns to the welcome screen, stops the video and
 * shows the action bar again. The screen is closed in finally even when an assertion fails.
 */
package com.renrinix.freeflight3.ARInformationsVideoDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.ARWelcome.ARWelcome;
import com.renrinix.freeflight3.informations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/** The video demo page plays the app's demo video full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VideoDemoTest
{
    @Test
    public void playsTheDemoVideoUntilBack()
    {
        InformationsScreen screen = new InformationsScreen();
        try
        {
            ARInformationsVideoDemo page = (ARInformationsVideoDemo) screen.choose("Video demo");
            VideoView video = (VideoView) page.getView().findViewById(R.id.videoView);
            int raw = screen.context.getResources().getIdentifier("video_demo", "raw", screen.context.getPackageName());
            // Zero means the resource was not found.
            assertTrue(raw != 0);
            // The video is set by resource URI: the package name, then the numeric resource id.
            assertEquals("android.resource://" + screen.context.getPackageName() + "/" + raw, shadowOf(video).getVideoURIString());
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            assertFalse(screen.main.getActionBar().isShowing());

            screen.main.onBackPressed();
            screen.app.idle();
            assertTrue(screen.main.getCenterFragment() instanceof ARWelcome);
            assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
            assertTrue(screen.main.getActionBar().isShowing());
        }
        finally
        {
            screen.close();
        }
    }
}
