/*
 * A flight plan action that stores no settings. createMissionItem builds a video-start item with
 * all three arguments zero, and the JSON form holds only the "type" key. Because nothing is
 * stored, reading from a mission item or from JSON changes nothing, and any two instances are
 * equal. hashCode and toString come from TYPE alone.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action that starts recording a video with the camera's default settings (camera 0, frame rate
 * and resolution left to the drone); a plan starts with it.
 */
public class StartVideoCaptureAction extends FlightPlanAction
{
    /**
     * The "type" value that saveToJsonObject writes; it also gives every instance's hash and text.
     */
    @NonNull
    protected static final String TYPE = "VideoStartCapture";


    /*
     * FlightPlanAction
     */

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        // The three zeros are the defaults the class comment names: camera 0, with frame rate and
        // resolution left to the drone.
        return ARMavlinkMissionItem.CreateMavlinkVideoStartCaptureMissionItem(0, 0, 0);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // no parameter
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException
    {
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
