/*
 * Undo record for unbuckling a waypoint: undo reports WAYPOINT_BUCKLE to the listener and redo
 * reports WAYPOINT_UNBUCKLE.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public class UnbuckleWayPointRecord
      extends WayPointRecord
{
    public UnbuckleWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener)
    {
        super(wayPoint, listener, WayPointRecordType.WAYPOINT_UNBUCKLE);
    }

    @Override
    public void undo()
    {
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_BUCKLE);
    }

    @Override
    public void redo()
    {
        mListener.onWayPointUpdate(mWayPoint, WayPointRecordType.WAYPOINT_UNBUCKLE);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // Any BuckleWayPointRecord cancels this one and null is returned, without checking which
        // waypoint it holds, unlike the remove records; every other record throws
        // UnsupportedOperationException.
        if (record instanceof BuckleWayPointRecord)
        {
            return null;
        }

        throw new UnsupportedOperationException();
    }
}
