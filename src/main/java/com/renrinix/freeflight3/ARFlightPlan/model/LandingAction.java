/*
 * Models a landing action with no parameters of its own. Its mission item lands at the previous
 * way point, or uses all-zero arguments when there is none. The yaw is passed as 360 minus the way
 * point yaw, so yaw 90 gives 270. In JSON it stores only its type, and loading from JSON or a
 * mission item reads nothing.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingAction extends FlightPlanAction
{
    @NonNull
    protected static final String TYPE = "Landing";


    /*
     * FlightPlanAction
     */

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem(@Nullable FlightPlanWayPoint previousWayPoint)
    {
        // land at the previous way point position, or at the default position if there is none
        return (previousWayPoint == null) ?
               ARMavlinkMissionItem.CreateMavlinkLandMissionItem(0,0,0,0) :
               ARMavlinkMissionItem.CreateMavlinkLandMissionItem((float) previousWayPoint.getLatLng().latitude,
                                                                 (float) previousWayPoint.getLatLng().longitude,
                                                                 previousWayPoint.getAltitude(),
                                                                 360 - previousWayPoint.getYaw());
    }

    /**
     * The no-argument form always throws, so callers must pass the previous way point, as
     * MavlinkEditor.saveActions does.
     */
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        throw new UnsupportedOperationException("Please use createMissionItem(FlightPlanWayPoint previousWayPoint) function");
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException
    {
        data.put("type", TYPE);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject data) throws JSONException
    {
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // empty
    }


    /*
     * Java
     */

    @Override
    public boolean equals(Object o)
    {
        // Equality is identity only, which matches the hashCode inherited from Object.
        return this == o;
    }

    /*
     * String
     */

    @Override
    public String toString()
    {
        // Prints as "Landing".
        return TYPE;
    }
}
