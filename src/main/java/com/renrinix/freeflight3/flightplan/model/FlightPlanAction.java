package com.renrinix.freeflight3.flightplan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;

/**
 * Base type for actions attached to a waypoint; each action serialises to JSON and to a Mavlink
 * mission item.
 */
public abstract class FlightPlanAction implements IJsonAble, IMavlinkAble
{
    public static final String ACTION_TYPE = "type";

    /**
     * Creates the mission item of the action for the waypoint it is attached to.
     * By default the waypoint is ignored.
     * @param wp waypoint associated with the action
     * @return A {@link ARMavlinkMissionItem} matching action's state.
     */
    @NonNull
    public ARMavlinkMissionItem createMissionItem(@Nullable FlightPlanWayPoint wp)
    {
        // Delegates to the waypoint-free overload, so subclasses that ignore the waypoint need
        // only implement that one.
        return createMissionItem();
    }

}
