/*
 * A flight plan action with no settings: createMissionItem builds a take-off item with all five
 * arguments zero, and the JSON form holds only the "type" key. Reading from a mission item or from
 * JSON changes nothing, so any two instances are equal. hashCode and toString come from TYPE
 * alone.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action that makes the drone take off where it stands; the mission item carries no position (the
 * drone's own), so it is all zeros.
 */
public class TakeOffAction extends FlightPlanAction
{
    /**
     * The "type" value that saveToJsonObject writes; it also gives every instance's hash and text.
     */
    @NonNull
    protected static final String TYPE = "TakeOff";


    /*
     * FlightPlanAction
     */

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        return ARMavlinkMissionItem.CreateMavlinkTakeoffMissionItem(0, 0, 0, 0, 0);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // no parameter
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException
    {
        // Only the type is written, since the action has no parameters to keep.
        data.put("type", TYPE);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject data) throws JSONException
    {
        // no parameter
    }


    /*
     * Java
     */

    @Override
    public boolean equals(Object o)
    {
        // Without parameters, any two actions of this class are the same.
        return this == o || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode()
    {
        // Depends only on the constant, so the equal instances that equals accepts always share
        // one hash.
        return TYPE.hashCode();
    }

    @Override
    public String toString()
    {
        return TYPE;
    }
}
