/*
 * Exercises the undo/redo history built from GroupRecord and the waypoint records, using a plan
 * callback that logs each change the history hands back. Adding a record only stores it. The
 * callback runs on undo and redo with the inverse or restored type, so the applied log shows
 * exactly what those steps did. The tests also pin down which records cancel each other, that
 * undoOneStep and redoOneStep report whether steps remain, and that a nested group counts as one
 * step.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.WayPointRecord.WayPointRecordType;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules of the plan's undo/redo history. */
public class RecordRulesTest
{
    private final List<String> applied = new ArrayList<>();
    /**
     * Logs each call as the type and the waypoint's altitude at that moment, e.g. "WAYPOINT_ADD
     * 10.0". Because it is read after the record has acted, it shows restored values.
     */
    private final WayPointRecord.WayPointRecordInterface plan = (wp, type) -> applied.add(type + " " + wp.getAltitude());

    private static FlightPlanWayPoint wayPoint(float altitude)
    {
        return new FlightPlanWayPoint(new LatLng(48.8, 2.3), altitude, 5, 0f);
    }

    @Test
    public void undoingWhatWasJustDoneLeavesNoStep()
    {
        GroupRecord history = new GroupRecord();
        FlightPlanWayPoint a = wayPoint(10f);
        history.addRecord(new AddWayPointRecord(a, plan));
        history.addRecord(new RemoveWayPointRecord(a, plan));
        // The add and the remove of the same waypoint object cancel, so nothing is left to undo.
        assertFalse(history.canUndo());

        // Removing another waypoint than the one added keeps both steps; any buckle is undone by
        // the unbuckle that follows it; an empty group is no step.
        history.addRecord(new AddWayPointRecord(a, plan));
        // This is a separate waypoint with the same altitude, and it does not cancel the add of a:
        // cancelling depends on the object, not on equal fields.
        history.addRecord(new RemoveWayPointRecord(wayPoint(10f), plan));
        history.addRecord(new BuckleWayPointRecord(a, plan));
        history.addRecord(new UnbuckleWayPointRecord(wayPoint(10f), plan));
        history.addRecord(new GroupRecord());
        // True means a step remains: undoing the remove leaves the add, and the second call undoes
        // that and returns false.
        assertTrue(history.undoOneStep());
        assertFalse(history.undoOneStep());
        // Undo calls the plan with the inverse type, so undoing the remove logs an add, then
        // undoing the add logs a remove.
        assertEquals("[WAYPOINT_ADD 10.0, WAYPOINT_REMOVE 10.0]", applied.toString());
    }

    @Test
    public void aNewStepDropsTheUndoneOnes()
    {
        GroupRecord history = new GroupRecord();
        FlightPlanWayPoint a = wayPoint(10f);
        // With one value, the old altitude (10) is taken when the record is built. With two
        // values, 20 is the old one and 30 the new. The test sets the altitude itself after each
        // add because adding does not apply it.
        history.addRecord(new ModifyWayPointRecord(a, plan, WayPointRecordType.WAYPOINT_ALTITUDE, 20f));
        a.setAltitude(20f);
        history.addRecord(new ModifyWayPointRecord(a, plan, WayPointRecordType.WAYPOINT_ALTITUDE, 20f, 30f));
        a.setAltitude(30f);
        assertTrue(history.undoOneStep());
        assertEquals(20f, a.getAltitude(), 0f);
        assertFalse(history.undoOneStep());
        assertEquals(10f, a.getAltitude(), 0f);
        // Redo reapplies the first change, 10 to 20, and returns true because the 20 to 30 step
        // can still be redone.
        assertTrue(history.redoOneStep());
        assertEquals(20f, a.getAltitude(), 0f);

        history.addRecord(new ModifyWayPointRecord(a, plan, WayPointRecordType.WAYPOINT_SPEED, 8));
        // The new speed step drops the undone 20 to 30 step, so nothing is left to redo.
        assertFalse(history.canRedo());
        assertEquals("[WAYPOINT_ALTITUDE 20.0, WAYPOINT_ALTITUDE 10.0, WAYPOINT_ALTITUDE 20.0]", applied.toString());
    }

    @Test
    public void aGroupIsUndoneAndRedoneAsOneStep()
    {
        FlightPlanWayPoint a = wayPoint(10f);
        FlightPlanWayPoint b = wayPoint(15f);
        FlightPlanPoi poi = new FlightPlanPoi(0, 20f, new LatLng(48.9, 2.3));
        GroupRecord edition = new GroupRecord();
        edition.addRecord(new ModifyWayPointRecord(a, plan, WayPointRecordType.WAYPOINT_POI, poi));
        a.setPoi(poi);
        edition.addRecord(new ModifyWayPointRecord(b, plan, WayPointRecordType.WAYPOINT_POI, poi));
        b.setPoi(poi);
        GroupRecord history = new GroupRecord();
        // The two POI changes go in as one nested record, so the history holds a single step.
        history.addRecord(edition);

        assertFalse(history.undoOneStep());
        assertNull(a.getPoi());
        assertNull(b.getPoi());
        // The group undoes its records in reverse order: b (15) first, then a (10).
        assertEquals("[WAYPOINT_POI 15.0, WAYPOINT_POI 10.0]", applied.toString());
        history.redoOneStep();
        // Redo puts back the very same POI object on both waypoints.
        assertSame(poi, a.getPoi());
        assertSame(poi, b.getPoi());
    }
}
