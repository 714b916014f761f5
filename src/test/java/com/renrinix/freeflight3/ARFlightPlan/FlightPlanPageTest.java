/*
 * Tests the flight plan page through FlightPlanScreen. It covers the purchase gate and the first
 * open, and map gestures that build waypoints and a point of interest. It also covers undo and
 * redo, altitude dialog validation, saving and loading plans, mavlink export, and playing a plan
 * on the drone. Each test starts its own screen; tearDown closes it and clears the storage
 * property, which only planIsSentToTheDroneAndPlayed sets. Mavlink files are checked through
 * commands, which parses a file and lists each item's command in order.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.armavlink.ARMavlinkFileParser;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItemList;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanDataCenter;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanGeneralInfo;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The flight plan page opened from the drawer with a stand-in Bebop connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FlightPlanPageTest
{
    /**
     * Created per test by FlightPlanScreen.start and closed in tearDown.
     */
    private FlightPlanScreen screen;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }

    @Test
    public void pageStaysLockedUntilBought()
    {
        screen = FlightPlanScreen.start(false);
        // Kept so assertSame proves the centre fragment was not replaced.
        Object before = screen.main.getCenterFragment();
        // The billing stand-in answers unpaid: the purchase ends there and the page shown stays.
        screen.choose("Flight plan");
        assertSame(before, screen.main.getCenterFragment());
    }

    @Test
    public void pageOpensOnTheMap()
    {
        screen = FlightPlanScreen.start(true);
        ARFlightPlanMapController page = screen.open();
        // The first load of the map asks for the product; the empty plan is then open to edition.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectProductDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.main.findViewById(R.id.mapLayout).isShown());
        assertTrue(page.isEditionAllowed());
        assertEquals(0, page.getDataCenter().getNbWayPoints());
    }

    @Test
    public void wayPointsAndPoiAreAddedThenUndoneAndRedone()
    {
        screen = FlightPlanScreen.start(true);
        screen.open();
        // Taken once: the checks below read through this same data center, so undo and redo must
        // change it in place for them to pass.
        FlightPlanDataCenter plan = screen.plan();
        // Taps on the map add waypoints; a long press on an empty place offers a point of
        // interest, and a tap on a waypoint while it is edited makes that waypoint look at it.
        screen.drawPlan();
        // drawPlan tapped three points; its point of interest is tied to the waypoint at (450,
        // 260), which is index 1.
        assertEquals(3, plan.getNbWayPoints());
        assertEquals(1, plan.getPois().size());
        assertSame(plan.getPoi(0), plan.getWayPoint(1).getPoi());

        // A long press on the second waypoint offers to edit its altitude.
        float altitude = plan.getWayPoint(1).getAltitude();
        // (450, 260) is the second waypoint's tap position in drawPlan.
        screen.longPress(450, 260);
        screen.click(screen.popupButton(R.id.edit_button));
        screen.inDialog(AREditText.class).setText("35");
        screen.click(screen.dialogButton("OK"));
        // A zero delta is exact because 35 is exactly representable as a float.
        assertEquals(35f, plan.getWayPoint(1).getAltitude(), 0f);

        // Undo goes newest first: the altitude edit, then the point-of-interest link, its
        // creation, and finally the third waypoint.
        screen.click(R.id.btn_undo);
        assertEquals(altitude, plan.getWayPoint(1).getAltitude(), 0f);
        // The point of interest's edition is one step.
        screen.click(R.id.btn_undo);
        assertNull(plan.getWayPoint(1).getPoi());
        screen.click(R.id.btn_undo);
        assertEquals(0, plan.getPois().size());
        screen.click(R.id.btn_undo);
        assertEquals(2, plan.getNbWayPoints());
        // Four redos replay the four undone steps; afterwards redo has nothing left, so its button
        // is disabled.
        for (int i = 0; i < 4; i++)
        {
            screen.click(R.id.btn_redo);
        }
        assertEquals(3, plan.getNbWayPoints());
        assertSame(plan.getPoi(0), plan.getWayPoint(1).getPoi());
        assertEquals(35f, plan.getWayPoint(1).getAltitude(), 0f);
        assertFalse(screen.main.findViewById(R.id.btn_redo).isEnabled());
    }

    @Test
    public void anEmptyAltitudeKeepsItsDialogOpen()
    {
        screen = FlightPlanScreen.start(true);
        screen.open();
        // The tap creates a waypoint, and the long press on the same spot opens that waypoint's
        // popup.
        screen.tap(300, 200);
        screen.longPress(300, 200);
        screen.click(screen.popupButton(R.id.edit_button));
        screen.inDialog(AREditText.class).setText("");
        screen.click(screen.dialogButton("OK"));
        // Confirming with an empty altitude leaves the dialog open instead of closing it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSelectedPlanLoadsAfterTheOpenPlanIsSaved()
    {
        screen = FlightPlanScreen.start(true);
        screen.open();
        screen.drawPlan();
        screen.click(R.id.btn_folder);
        screen.click(R.id.saveButton);
        screen.inDialog(AREditText.class).setText("Loop");
        screen.click(screen.dialogButton("OK"));
        // Clears the saved plan, then one tap makes an unsaved single-waypoint plan.
        screen.click(R.id.newButton);
        screen.tap(300, 200);

        // Loading "Loop" first saves the open plan, which the list then shows before "Loop".
        screen.click(R.id.btn_folder);
        GridView plans = (GridView) screen.main.findViewById(R.id.listViewMavlink);
        // Index 0 is "Loop", the only plan saved so far.
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        screen.click(R.id.chargeButton);
        // "Yes" agrees to save the open plan first, which then asks for the name "Point".
        screen.click(screen.dialogButton("Yes"));
        screen.inDialog(AREditText.class).setText("Point");
        screen.click(screen.dialogButton("OK"));
        // Three waypoints means Loop was loaded, not the single-waypoint plan that was just saved.
        assertEquals(3, screen.plan().getNbWayPoints());
    }

    @Test
    public void aTapBesideALineAddsAWayPoint()
    {
        screen = FlightPlanScreen.start(true);
        screen.open();
        // Only a tap within a few dp of a line takes that line: one 25 dp beside it adds a waypoint.
        screen.tap(300, 200);
        screen.tap(500, 200);
        screen.tap(400, 225);
        assertEquals(3, screen.plan().getNbWayPoints());
    }

    @Test
    public void savedPlanLoadsBack() throws Exception
    {
        screen = FlightPlanScreen.start(true);
        screen.open();
        screen.drawPlan();
        // Copied because newButton empties the plan's own lists.
        List<FlightPlanWayPoint> wayPoints = new ArrayList<>(screen.plan().getWayPoints());
        List<FlightPlanPoi> pois = new ArrayList<>(screen.plan().getPois());

        screen.click(R.id.btn_folder);
        screen.click(R.id.saveButton);
        screen.inDialog(AREditText.class).setText("Loop");
        screen.click(screen.dialogButton("OK"));
        screen.click(R.id.newButton);
        assertEquals(0, screen.plan().getNbWayPoints());

        screen.click(R.id.btn_folder);
        GridView plans = (GridView) screen.main.findViewById(R.id.listViewMavlink);
        // Loop is the only saved plan, so it is at position 0.
        assertEquals("Loop", ((SavedPlanGeneralInfo) plans.getItemAtPosition(0)).getTitle());
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        screen.click(R.id.chargeButton);
        FlightPlanDataCenter plan = screen.plan();
        // List equality relies on the equals of waypoints and points of interest.
        assertEquals(wayPoints, plan.getWayPoints());
        assertEquals(pois, plan.getPois());
        // assertSame checks that loading reconnects the waypoint to the loaded point of interest
        // itself, not to an equal copy.
        assertSame(plan.getPoi(0), plan.getWayPoint(1).getPoi());
        // The mavlink file made from the loaded plan: the point of interest, the video started at
        // take-off, each waypoint after its speed (and the first one's view mode), then the
        // landing and the video's end.
        File mavlink = new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER, "toSend.mavlink");
        // Written into the saved plans folder, which start emptied and recreated.
        screen.page().onCreateMavlinkFileToSend(mavlink.getPath());
        assertEquals(Arrays.asList(201, 2500, 178, 16, 50000, 178, 16, 16, 21, 2501), commands(mavlink.getPath()));
    }

    @Test
    public void planIsSentToTheDroneAndPlayed() throws Exception
    {
        File storage = Files.createTempDirectory("bebop").toFile();
        // Set before start, so the drone's received file lands in this temporary directory.
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, storage.getPath());
        screen = FlightPlanScreen.start(true);
        ARFlightPlanMapController page = screen.open();
        screen.drawPlan();
        screen.click(R.id.btn_play);
        // The plan's file reaches the drone, which starts playing it: stop is then offered.
        View stop = screen.main.findViewById(R.id.btn_stop);
        // Allows up to ten seconds for the upload and for playback to begin.
        assertTrue(screen.app.await(() -> stop.getVisibility() == View.VISIBLE, 10000));
        // Edition state is 0 while the plan plays and returns to 1 once it is stopped.
        assertEquals(0, page.getEditionState());
        // The drone holds the plan's file, its ten items.
        assertEquals(10, commands(new File(storage, "flightPlan.mavlink").getPath()).size());
        screen.click(stop);
        assertTrue(screen.app.await(() -> stop.getVisibility() == View.INVISIBLE, 10000));
        assertEquals(1, page.getEditionState());
    }

    /**
     * Parses a mavlink file and returns the command of each mission item in file order; parse
     * exceptions propagate and fail the test.
     */
    private static List<Integer> commands(String mavlinkFile) throws Exception
    {
        ARMavlinkMissionItemList items = new ARMavlinkFileParser().parseFile(mavlinkFile);
        List<Integer> commands = new ArrayList<>();
        for (int i = 0; i < items.getSize(); i++)
        {
            commands.add(items.getMissionItem(i).getCommand());
        }
        return commands;
    }
}
