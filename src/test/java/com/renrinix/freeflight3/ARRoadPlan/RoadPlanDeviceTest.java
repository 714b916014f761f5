/*
 * Runs the road plan page with a JumpingSumo device named Robot1 advertised through the
 * "ardiscovery.devices" property, with device storage in a temporary folder. setUp waits for the
 * device to appear in the drawer, chooses it if it isn't chosen yet, waits for the controller to
 * reach STARTED and opens the page. The tests read script state from bundles in the device
 * controller's notification dictionary, keyed by the three notification names, and find the
 * robot's copy of a script by searching the storage tree. One test covers upload, listing, the
 * play/stop button and sending the script again after the robot deletes it. The other covers
 * fetching a script that exists only on the robot.
 */
package com.renrinix.freeflight3.ARRoadPlan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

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
import java.util.List;

/** The road plan page with a JumpingSumo stand-in connected: scripts go to the robot, run there and come back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RoadPlanDeviceTest
{
    /**
     * The result code of the play notification is stored in its bundle under this name followed by
     * "ResultCodeKey".
     */
    private static final String PLAY = "JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification";
    private static final String DELETED = "JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification";
    private static final String LIST = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private AppHarness app;
    private MainARActivity main;
    private RoadPlanScreen screen;

    @Before
    public void setUp()
    {
        System.setProperty("ardiscovery.devices", "ARDISCOVERY_PRODUCT_JS:Robot1");
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, storage.getRoot().getPath());
        app = new AppHarness();
        main = app.start(MainARActivity.class, null);
        assertTrue(app.await(() -> AppHarness.drawerRows(main).contains("Robot1"), 10000));
        if (!AppHarness.chosen("Robot1"))
        {
            RoadPlanScreen.choose(app, main, "Robot1");
        }
        // The page is opened only once the controller has started, so play has a connected device
        // to send to.
        assertTrue(app.await(() -> main.getDeviceControllerState() == MainARActivity.ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED, 20000));
        screen = RoadPlanScreen.open(app, main);
    }

    @After
    public void tearDown()
    {
        app.close();
        // Both properties are cleared so later tests start without a device or this test's
        // storage.
        System.clearProperty("ardiscovery.devices");
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }

    private int played()
    {
        Bundle state = main.getDeviceController().getNotificationDictionary().getBundle(PLAY);
        // Returns -1 while no play notification has arrived, a value distinct from the codes 0 and
        // 1 that the tests wait for.
        return state == null ? -1 : state.getInt(PLAY + "ResultCodeKey");
    }

    private int background(int id)
    {
        // Robolectric's shadow gives the resource the background was inflated from, which tells
        // the play drawable from the stop drawable.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static File find(File dir, String name)
    {
        File[] files = dir.listFiles();
        // Depth-first search; listFiles returns null for a plain file, which ends the loop at that
        // level, and the first match found is returned.
        for (int i = 0; files != null && i < files.length; i++)
        {
            File found = files[i].getName().equals(name) ? files[i] : find(files[i], name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Builds a script and presses play: the script is uploaded, the robot lists it and plays it. */
    private String sendAndPlay()
    {
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_play).getVisibility());
        screen.add(RoadPlanScreen.STRAIGHT);
        screen.add(RoadPlanScreen.TURN);
        screen.add(RoadPlanScreen.JUMP);
        app.click(main, R.id.btn_play);
        assertTrue(app.await(() -> played() == 0, 10000));
        // Drops the "_metadata" files, leaving the script file itself, which is named by its uuid.
        String[] local = new File(main.getFilesDir(), "roadplans_scripts").list((dir, name) -> !name.endsWith("_metadata"));
        assertEquals(1, local.length);
        return local[0];
    }

    @Test
    public void aScriptIsSentToTheRobotAndRunThere() throws Exception
    {
        String uuid = sendAndPlay();
        // On the robot the same script is stored as uuid + ".json", and its bytes must equal the
        // phone's copy.
        File onRobot = find(storage.getRoot(), uuid + ".json");
        assertArrayEquals(Files.readAllBytes(new File(new File(main.getFilesDir(), "roadplans_scripts"), uuid).toPath()), Files.readAllBytes(onRobot.toPath()));
        Bundle listed = main.getDeviceController().getNotificationDictionary().getBundle(LIST);
        // The message lists the robot's listed uuids on failure.
        assertTrue(listed.keySet().toString(), listed.containsKey(uuid));
        // While the robot runs the script, play turns into stop, and back when it is done.
        assertTrue(app.await(() -> background(R.id.btn_play) == R.drawable.btn_stop, 2000));
        assertTrue(app.await(() -> played() == 1, 10000));
        // The robot's state is kept before the screen hears of it.
        assertTrue(app.await(() -> background(R.id.btn_play) == R.drawable.btn_play, 2000));

        // Play again once the robot has lost the script: it answers it has none, the script goes again.
        JumpingSumoDeviceController robot = (JumpingSumoDeviceController) main.getDeviceController();
        // The file is deleted by hand after the robot reports the deletion; the delete must
        // succeed, so the file was still there, and the robot now lacks the script.
        robot.userRequestedDeleteScript(uuid);
        assertTrue(app.await(() -> robot.getNotificationDictionary().containsKey(DELETED), 10000));
        assertTrue(onRobot.delete());
        app.click(main, R.id.btn_play);
        assertTrue(app.await(() -> played() == 0, 10000));
        // The second play recreated the file, so the script was uploaded again.
        assertTrue(onRobot.exists());
    }

    @Test
    public void aScriptOnTheRobotOnlyIsFetchedAndLoads() throws Exception
    {
        String uuid = sendAndPlay();
        // Remembers the built script so it can be compared after the reload.
        List<String> built = screen.described();
        // The phone forgets the script and the page opens again: the robot's list brings it back.
        RoadPlanScreen.choose(app, main, "Legal mentions");
        // Deletes both the script file and its metadata file; each deletion must succeed.
        for (File file : new File(main.getFilesDir(), "roadplans_scripts").listFiles())
        {
            assertTrue(file.delete());
        }
        screen = RoadPlanScreen.open(app, main);
        app.click(main, R.id.btn_folder);
        // The single grid cell comes from the robot's list, and the local file existing afterwards
        // shows the script was fetched.
        assertTrue(app.await(() -> ((GridView) main.findViewById(R.id.gridViewScripts)).getAdapter().getCount() == 1, 10000));
        assertTrue(new File(new File(main.getFilesDir(), "roadplans_scripts"), uuid).exists());
        GridView grid = (GridView) main.findViewById(R.id.gridViewScripts);
        // Selecting the cell and then pressing the load button loads the fetched script into the
        // timeline.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.click(main, R.id.chargeButton);
        assertEquals(built, screen.described());
    }
}
