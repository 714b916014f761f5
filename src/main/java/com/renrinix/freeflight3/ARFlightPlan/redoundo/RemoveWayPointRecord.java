/*
 * Undo record for removing a waypoint: undo reports WAYPOINT_ADD so the listener restores it, and
 * redo reports WAYPOINT_REMOVE again.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public class RemoveWayPointRecord
      extends WayPointRecord
{
    public RemoveWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener)
    {
        super(wayPoint, listener, WayPointRecordType.WAYPOINT_REMOVE);
    }

    @Override
    public void undo()
    {
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_ADD);
    }

    @Override
    public void redo()
    {
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_REMOVE);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // Merging with an add record for the very same waypoint object cancels both and returns
        // null; merging with anything else, including an add of an equal but different object,
        // throws UnsupportedOperationException.
        if (record instanceof AddWayPointRecord && mWayPoint == ((AddWayPointRecord)record).mWayPoint)
        {
            return null;
        }

        throw new UnsupportedOperationException();
    }
}
