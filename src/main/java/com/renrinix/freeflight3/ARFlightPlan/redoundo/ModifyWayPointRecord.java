/*
 * Records one change of a waypoint property as the values before and after. The four-argument
 * constructor reads the old value from the waypoint, so it must run before the waypoint is
 * changed. Undo and redo write the stored value back with the setter that the record type selects,
 * then call the listener with the waypoint and type. Merging always throws, so each change stays a
 * separate entry in the history.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

/**
 * Change of one property of a waypoint (altitude, position, speed, yaw, continue mode or point of
 * interest), kept as its value before and after. Undo and redo put the value back on the
 * waypoint, then tell the listener which property to apply.
 */
public class ModifyWayPointRecord
      extends WayPointRecord
{
    /**
     * May be null, unlike in ModifyPoiRecord; for WAYPOINT_POI a null is passed on to setPoi as it
     * is.
     */
    @Nullable
    private final Object mOldValue;

    @Nullable
    private final Object mNewValue;

    /**
     * Made before the change: the old value is read from the waypoint as it is now.
     */
    public ModifyWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener,
                                @NonNull WayPointRecordType recordType, @Nullable Object newValue)
    {
        // Any type outside the six handled by currentValue throws IllegalArgumentException here.
        this(wayPoint, listener, recordType, currentValue(wayPoint, recordType), newValue);
    }

    public ModifyWayPointRecord(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordInterface listener,
                                @NonNull WayPointRecordType recordType, @Nullable Object oldValue, @Nullable Object newValue)
    {
        super(wayPoint, listener, recordType);
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    /**
     * Each case returns the getter's value boxed, so apply must cast it back to the matching type.
     */
    @Nullable
    private static Object currentValue(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordType recordType)
    {
        switch (recordType)
        {
            case WAYPOINT_ALTITUDE:
                return wayPoint.getAltitude();
            case WAYPOINT_LATLON:
                return wayPoint.getLatLng();
            case WAYPOINT_SPEED:
                return wayPoint.getSpeed();
            case WAYPOINT_YAW:
                return wayPoint.getYaw();
            case WAYPOINT_CONTINUE_MODE:
                return wayPoint.isContinueMode();
            case WAYPOINT_POI:
                return wayPoint.getPoi();
            default:
                throw new IllegalArgumentException("not a modification: " + recordType);
        }
    }

    /**
     * The cast in each case must match what currentValue stored for that type, or a
     * ClassCastException is thrown.
     */
    private void apply(@Nullable Object value)
    {
        switch (mRecordType)
        {
            case WAYPOINT_ALTITUDE:
                mWayPoint.setAltitude(((Number) value).floatValue());
                break;
            case WAYPOINT_LATLON:
                mWayPoint.setLatLng((LatLng) value);
                break;
            case WAYPOINT_SPEED:
                // Speed is narrowed with intValue, so a Float 7.9f sets a speed of 7.
                mWayPoint.setSpeed(((Number) value).intValue());
                break;
            case WAYPOINT_YAW:
                mWayPoint.setYaw(((Number) value).floatValue());
                break;
            case WAYPOINT_CONTINUE_MODE:
                mWayPoint.setContinueMode((Boolean) value);
                break;
            case WAYPOINT_POI:
                mWayPoint.setPoi((FlightPlanPoi) value);
                break;
            // Other record types change nothing, but the listener below is still called.
            default:
                break;
        }
        mListener.onWayPointUpdate(mWayPoint, mRecordType);
    }

    @Override
    public void undo()
    {
        apply(mOldValue);
    }

    @Override
    public void redo()
    {
        apply(mNewValue);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // Each change stays its own undo step.
        throw new UnsupportedOperationException();
    }
}
