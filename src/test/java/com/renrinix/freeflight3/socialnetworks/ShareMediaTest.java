/*
 * Exercises sharing from the media player. Each test writes a photo or video into the robot's
 * local media folder, registers it with ARMediaManager, binds ARSocialNetworkService and opens
 * ARMediaPlayerActivity on the file. It then presses the share menu item. Uploads report through
 * toasts, which the tests wait for with await, idling the main looper while polling. tearDown
 * destroys the player and the service, deletes the file and sets AcademyApp offline, so no state
 * leaks into the next test. It uses player, service and media, so open() must have run first.
 */
package com.renrinix.freeflight3.socialnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARSocialNetworkService;
import com.renrinix.freeflight3.ARSocialNetworksUtils;
import com.renrinix.freeflight3.Media.ARMediaPlayerActivity;
import com.renrinix.freeflight3.Media.MjpegMovie;
import com.renrinix.freeflight3.Media.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * A media transferred from the robot, opened in the player as the gallery opens it, and shared
 * from the player's share button: the Google services cannot be reached here, so each upload ends
 * in the failure the panel reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ShareMediaTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ARSocialNetworkService> service;
    private ActivityController<ARMediaPlayerActivity> player;
    private File media;

    @After
    public void tearDown()
    {
        player.pause().stop().destroy();
        service.destroy();
        media.delete();
        AcademyApp.internet(false);
    }

    /** Leaves the media in the robot's local folder as a transfer does, and opens it in the player. */
    private ARMediaPlayerActivity open(String name, byte[] content) throws Exception
    {
        // The folder is the mass-storage path plus the robot's name; mkdirs leaves an existing
        // folder as it is.
        File folder = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + "Jumping Robot");
        folder.mkdirs();
        media = new File(folder, name);
        Files.write(media.toPath(), content);
        return open();
    }

    private ARMediaPlayerActivity open()
    {
        // addMedia must accept the file, or the player would have nothing to open.
        assertTrue(ARMediaManager.getInstance(app).addMedia(media));
        // the social network service, bound as Android binds it
        service = Robolectric.buildService(ARSocialNetworkService.class).create();
        Intent bind = new Intent(app, ARSocialNetworkService.class);
        // From here on, binding an Intent for ARSocialNetworkService returns this instance's
        // binder, so the player and its panel talk to this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ARSocialNetworkService.class), service.get().onBind(bind));

        Intent intent = new Intent(app, ARMediaPlayerActivity.class);
        // The player takes the gallery's list of absolute paths; a one-item list opens just this
        // media.
        intent.putStringArrayListExtra("EXTRA_LIST_OF_GALLERY_ELEMENTS", new ArrayList<>(Arrays.asList(media.getAbsolutePath())));
        player = Robolectric.buildActivity(ARMediaPlayerActivity.class, intent).setup();
        // Runs the work the player posted during setup before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return player.get();
    }

    /** Presses the share button of the player's menu. */
    private ARSocialNetworksShareView share(ARMediaPlayerActivity activity)
    {
        // The menu is filled by the activity's own onCreateOptionsMenu. Clicking the item then
        // goes through the activity's menu handling as a real tap would.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.icon_share)).click();
        ARSocialNetworksShareView panel = (ARSocialNetworksShareView) activity.findViewById(R.id.share_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 300 times, 20 ms apart (about 6 s), idling the main looper each time so that
        // posted callbacks run. It returns the last check, which is false on a timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void photoSharedToGooglePhotosAsksTheAccountThenReportsTheFailedUpload() throws Exception
    {
        ARMediaPlayerActivity activity = open("Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg", MjpegMovie.jpeg(Color.GREEN));
        ARSocialNetworksShareView panel = share(activity);
        // A photo shows only the image buttons.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imageButtons).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.videoButtons).getVisibility());

        // No Google account saved yet: the account chooser is started, and its answer starts the upload.
        panel.findViewById(R.id.googlePhotoBt).performClick();
        // With no saved account, the click starts an activity for result; its intent is answered
        // below.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dana@example.com"));
        // The chosen account is stored under the photo share key, and the panel hides once the
        // upload starts.
        assertEquals("dana@example.com", ARSocialNetworksUtils.getAccountName(app, ARSocialNetworksUtils.SHARE_PICASA));
        assertEquals(View.GONE, panel.getVisibility());

        // Offline, no token can be had: the upload fails and the failure is shown.
        AcademyApp.internet(false);
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No Internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoShareStartsAgainOnceTheAppIsAuthorized() throws Exception
    {
        ARSocialNetworksUtils.storeAccountName(app, "dana@example.com", ARSocialNetworksUtils.SHARE_PICASA);
        ARMediaPlayerActivity activity = open("Jumping_Robot_2016-03-12T134524+0100_1A2B3C4D.jpg", MjpegMovie.jpeg(Color.GREEN));
        ARSocialNetworksShareView panel = share(activity);
        panel.findViewById(R.id.googlePhotoBt).performClick();
        // The first upload, made with the saved account, fails and shows one toast.
        assertTrue(await(() -> ShadowToast.shownToastCount() == 1));

        // The service reports that the user must allow the app; once allowed, the upload is made again.
        Intent authorize = new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS");
        // The panel starts the authorization intent it is given for a result. An OK answer makes
        // the upload again, which gives the second toast.
        panel.picasaManagerAppShouldBeAllowed(null, authorize);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(authorize, shadowOf(activity).getNextStartedActivityForResult().intent);
        shadowOf(activity).receiveResult(authorize, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dana@example.com"));
        // The upload made again fails as the first one did.
        assertTrue(await(() -> ShadowToast.shownToastCount() == 2));
    }

    @Test
    public void videoSharedToYoutubeWithTheSavedAccountReportsTheFailedUpload() throws Exception
    {
        ARSocialNetworksUtils.storeAccountName(app, "dana@example.com", ARSocialNetworksUtils.SHARE_YOUTUBE);
        // Ten identical frames are written into a movie file, and writePvat must succeed in adding
        // its product and date atom.
        byte[][] frames = new byte[10][];
        Arrays.fill(frames, MjpegMovie.jpeg(Color.RED));
        File folder = new File(ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH + "Jumping Robot");
        folder.mkdirs();
        media = MjpegMovie.write(new File(folder, "Jumping_Robot_2016-03-14T090000+0100_3C4D5E6F.mp4"), 1000, new int[] {10, 40}, frames);
        assertTrue(ARMediaVideoAtoms.writePvat(media.getPath(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "2016-03-14T090000+0100"));
        ARMediaPlayerActivity activity = open();

        ARSocialNetworksShareView panel = share(activity);
        // A video shows only the video buttons.
        assertEquals(View.GONE, panel.findViewById(R.id.imageButtons).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.videoButtons).getVisibility());

        // The saved account is used without asking; with the Internet reachable but no token
        // service, the upload fails as such.
        AcademyApp.internet(true);
        panel.findViewById(R.id.youtubeBt).performClick();
        // No activity is started, since the saved account is used as is.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        // The message differs from the offline case: here the connection is reported as up, so the
        // failure is the upload's own.
        assertEquals("The upload failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOutsideTheButtonsHidesThePanel() throws Exception
    {
        ARMediaPlayerActivity activity = open("Jumping_Robot_2016-03-13T101010+0100_2B3C4D5E.jpg", MjpegMovie.jpeg(Color.BLUE));
        ARSocialNetworksShareView panel = share(activity);
        // The interceptor around the buttons hides the panel without starting any activity.
        panel.findViewById(R.id.touchInterceptor).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
