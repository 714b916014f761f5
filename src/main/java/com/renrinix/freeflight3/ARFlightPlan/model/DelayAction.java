/*
 * Models a flight plan action that waits for a number of seconds, kept in a single float. The
 * value moves between three forms: it is written to a MAVLink delay mission item, read back from a
 * mission item's first parameter, and stored in or loaded from JSON under the "delay" key.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayAction extends FlightPlanAction
{
    @NonNull
    protected static final String TYPE = "Delay";

    @NonNull
    private static final String DELAY = "delay";


    /*
     * Members
     */

    private float mDelay;

    /*
     * Constructors
     */

    public DelayAction() {}

    public DelayAction(float delay)
    {
        mDelay = delay;
    }

    /*
     * FlightPlanAction
     */

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        return ARMavlinkMissionItem.CreateMavlinkDelay(mDelay);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // The delay is carried in the first parameter of the mission item, the same slot
        // CreateMavlinkDelay fills.
        mDelay = missionItem.getParam1();
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException
    {
        data.put("type", TYPE);
        data.put(DELAY, mDelay);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject data) throws JSONException
    {
        // getDouble throws JSONException when the key is missing, and the double is narrowed to
        // float.
        mDelay = (float) data.getDouble(DELAY);
    }

    /*
     * java
     */

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        DelayAction that = (DelayAction) o;

        // Float.compare treats NaN as equal to NaN and tells -0.0f apart from +0.0f, unlike ==.
        return Float.compare(that.mDelay, mDelay) == 0;

    }

    @Override
    public int hashCode()
    {
        // Both zeros hash to 0, because -0.0f != +0.0f is false, so every pair that equals accepts
        // still shares a hash.
        return (mDelay != +0.0f ? Float.floatToIntBits(mDelay) : 0);
    }

    @Override
    public String toString()
    {
        return "Delay{" + "delay=" + mDelay + '}';
    }

    /*
     * Accessors
     */

    public float getDelay()
    {
        return mDelay;
    }

    public void setDelay(float delay)
    {
        mDelay = delay;
    }

}
