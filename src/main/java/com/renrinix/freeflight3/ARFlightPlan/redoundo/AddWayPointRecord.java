/*
 * An undo-history record for adding a waypoint. undo asks the listener to remove the waypoint and
 * redo asks it to add the same waypoint again. merge always throws, so GroupRecord catches it and
 * keeps this record as a step of its own.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public class AddWayPointRecord
      extends WayPointRecord
{
    public AddWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener)
    {
        super(wayPoint, listener, WayPointRecordType.WAYPOINT_ADD);
    }

    @Override
    public void undo()
    {
        // Undoing an add removes the waypoint again.
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_REMOVE);
    }

    @Override
    public void redo()
    {
        // Uses the same object that undo removed, so the listener gets back the very waypoint it
        // had before.
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_ADD);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // An add always brings a new waypoint, so no earlier record can cancel it.
        throw new UnsupportedOperationException();
    }
}
