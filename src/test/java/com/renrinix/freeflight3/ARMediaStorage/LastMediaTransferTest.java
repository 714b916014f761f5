/*
 * Tests the offer to transfer the media saved during the last run. setUp writes the LastMedia flag
 * before MediaScreen starts the app, connects the robot, and waits until the device controller has
 * started and a service is current. Only then is the offer dialog shown. One test accepts the
 * offer and expects the newest file to be copied and the offer to be consumed. The other records a
 * different mass storage id and expects the offer to be dropped without any copy.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.freeflight3.ARWelcome.media.LastMediaTransferDialogManager;
import com.renrinix.freeflight3.informations.LastMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The welcome screen's offer to transfer the media of the last run, made once the robot is
 * connected (the welcome screen shows it through LastMediaTransferDialogManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LastMediaTransferTest
{
    /**
     * dialogWith matches a whole text of the dialog, so this must equal the offer's text exactly.
     */
    private static final String OFFER = "Media were recorded during your last run. Transfer them to this phone now?";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application context. LastMedia values are written through it here and read
     * back through it by the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaScreen screen;

    @Before
    public void setUp() throws Exception
    {
        // Written before MediaScreen starts the app.
        LastMedia.saveHasSavedMediaInLastFlight(context, true);
        screen = new MediaScreen(folder.newFolder("robot"));
        screen.connect();
        assertTrue(screen.app.await(() -> screen.main.getDeviceController() != null && screen.main.getMainNavigationController().getCurrentService() != null
                && screen.main.getDeviceController().getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED, 20000));
    }

    @After
    public void tearDown()
    {
        screen.close();
    }

    @Test
    public void acceptingTheOfferTransfersTheNewestMediaOfTheRobot() throws Exception
    {
        // Shows the offer directly on the activity instead of waiting for the welcome screen to
        // show it.
        new LastMediaTransferDialogManager().showAskDialog(screen.main);
        screen.press(screen.dialogWith(OFFER), "Transfer");

        // The storage page opens and transfers the newest media by itself.
        screen.press(screen.dialogWith("1 media transferred"), "OK");
        // Only NAMES[2] is copied; it is the newest file by the date in its name.
        assertArrayEquals(new String[] {MediaScreen.NAMES[2]}, screen.localFolder.list());
        // After the transfer, transferLastMedia reports false.
        assertFalse(LastMedia.transferLastMedia(context));
    }

    @Test
    public void mediaOfAnotherStorageCannotBeTransferredAndTheOfferIsForgotten()
    {
        // The last run recorded on a USB storage, which this robot does not have.
        LastMedia.saveMassStorageId(context, 5);
        // The stored id no longer matches the connected robot's storage, so accepting the offer
        // leads to a second dialog instead of a transfer.
        new LastMediaTransferDialogManager().showAskDialog(screen.main);
        screen.press(screen.dialogWith(OFFER), "Transfer");

        screen.press(screen.dialogWith("The storage that holds the media of your last flight is not the one connected."), "Cancel");
        // Cancelling clears both values: the flag becomes false and the id goes back to
        // Integer.MAX_VALUE.
        assertFalse(LastMedia.hasSavedMediaInLastFlight(context));
        assertEquals(Integer.MAX_VALUE, LastMedia.getMassStorageId(context));
        // Nothing was copied to the phone.
        assertFalse(screen.localFolder.exists() && screen.localFolder.list().length > 0);
    }
}
