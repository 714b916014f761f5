/*
 * An undo-history record for buckling a waypoint. undo asks the listener to unbuckle the waypoint
 * and redo asks it to buckle the same waypoint again. merge always throws, so GroupRecord catches
 * it and keeps this record as a step of its own.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public class BuckleWayPointRecord
      extends WayPointRecord
{
    public BuckleWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener)
    {
        super(wayPoint, listener, WayPointRecordType.WAYPOINT_BUCKLE);
    }

    @Override
    public void undo()
    {
        // Undoing a buckle opens the loop again.
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_UNBUCKLE);
    }

    @Override
    public void redo()
    {
        // The same waypoint object is passed as in undo, so the listener acts on the waypoint the
        // record was made with.
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_BUCKLE);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // A buckle makes a new closing waypoint, so no earlier record can cancel it.
        throw new UnsupportedOperationException();
    }
}
