/*
 * Holds a vertical angle and a vertical speed and carries them between the fields, a MAVLink
 * mission item and a JSON object with the "angle" and "speed" keys. createMissionItem and
 * initWithMissionItem must agree on the parameter slots, and saveToJsonObject and
 * initWithJsonObject must agree on the keys. Otherwise a saved plan would come back with the
 * values swapped or lost. equals and hashCode compare both fields.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flight plan step that tilts the camera to a vertical angle at a given speed. In MAVLink it is
 * a panorama item with no horizontal part: the angle in param2 and the speed in param4, param3
 * (the horizontal speed) staying 0, which is how a parser tells it from a panorama.
 */
public class TiltAction extends FlightPlanAction
{
    @NonNull
    protected static final String TYPE = "Tilt";

    private static final String ANGLE = "angle";
    private static final String SPEED = "speed";

    private float mVerticalAngle;
    private float mVerticalSpeed;

    /**
     * Leaves both values at 0 until an init method or a setter fills them.
     */
    public TiltAction()
    {
    }

    public TiltAction(float angle, float speed)
    {
        mVerticalAngle = angle;
        mVerticalSpeed = speed;
    }

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        // The first and third arguments, the horizontal parts, stay 0; the vertical angle and
        // speed take the second and fourth places.
        return ARMavlinkMissionItem.CreateMavlinkCreatePanoramaMissionItem(0, mVerticalAngle, 0, mVerticalSpeed);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // Reads back param2 and param4, the order used in createMissionItem.
        mVerticalAngle = missionItem.getParam2();
        mVerticalSpeed = missionItem.getParam4();
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException
    {
        data.put("type", TYPE);
        // put widens the floats to double; initWithJsonObject narrows them back, which returns the
        // same float.
        data.put(ANGLE, mVerticalAngle);
        data.put(SPEED, mVerticalSpeed);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject data) throws JSONException
    {
        // A missing "angle" or "speed" key throws JSONException.
        mVerticalAngle = (float) data.getDouble(ANGLE);
        mVerticalSpeed = (float) data.getDouble(SPEED);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TiltAction that = (TiltAction) o;
        // Float.compare counts NaN as equal to itself and tells 0.0f from -0.0f, which == does
        // not, so equals is reflexive even for NaN.
        return Float.compare(that.mVerticalAngle, mVerticalAngle) == 0
                && Float.compare(that.mVerticalSpeed, mVerticalSpeed) == 0;
    }

    @Override
    public int hashCode()
    {
        // -0.0f != +0.0f is false, so both zeros hash to 0; other values use their bits, and every
        // NaN gives the same canonical bits. Angle 0 with speed s gives 31*0 + floatToIntBits(s).
        int result = (mVerticalAngle != +0.0f ? Float.floatToIntBits(mVerticalAngle) : 0);
        result = 31 * result + (mVerticalSpeed != +0.0f ? Float.floatToIntBits(mVerticalSpeed) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "Tilt{" + "angle=" + mVerticalAngle + ", speed=" + mVerticalSpeed + '}';
    }

    public float getVerticalAngle()
    {
        return mVerticalAngle;
    }

    public void setVerticalAngle(float verticalAngle)
    {
        mVerticalAngle = verticalAngle;
    }

    public float getVerticalSpeed()
    {
        return mVerticalSpeed;
    }

    public void setVerticalSpeed(float verticalSpeed)
    {
        mVerticalSpeed = verticalSpeed;
    }
}
