/*
 * Abstract base for undoable waypoint edits: it stores the edited waypoint, the kind of edit and
 * the listener that subclasses call from undo and redo, passing a WayPointRecordType that tells it
 * which change to apply.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public abstract class WayPointRecord
    implements IRecordable
{
    public enum WayPointRecordType
    {
        WAYPOINT_ADD,
        WAYPOINT_REMOVE,
        WAYPOINT_ALTITUDE,
        WAYPOINT_LATLON,
        WAYPOINT_SPEED,
        WAYPOINT_YAW,
        WAYPOINT_CONTINUE_MODE,
        WAYPOINT_POI,
        WAYPOINT_BUCKLE,
        WAYPOINT_UNBUCKLE
    }

    /**
     * Receives each applied change; undo passes the inverse type, such as WAYPOINT_ADD for a
     * removal.
     */
    public interface WayPointRecordInterface
    {
        void onWayPointUpdate(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordType recordType);
    }

    @NonNull
    protected final FlightPlanWayPoint mWayPoint;

    @NonNull
    protected final WayPointRecordType mRecordType;

    @NonNull
    protected final WayPointRecordInterface mListener;


    public WayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener, @NonNull WayPointRecordType recordType)
    {
        mWayPoint = wayPoint;
        mListener = listener;
        mRecordType = recordType;
    }
}
