/*
 * Describes one panorama step of a flight plan as a horizontal angle and a horizontal speed, and
 * converts it in both directions between a JSON object and a MAVLink mission item.
 * saveToJsonObject and initWithJsonObject are paired through the "type", "angle" and "speed" keys.
 * createMissionItem and initWithMissionItem are paired through the mission item's first and third
 * parameters. Equality and hashing use both floats, so two actions with the same values compare
 * equal.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaAction extends FlightPlanAction {

    protected static final String TYPE = "Panorama";

    private static final String ANGLE = "angle";
    private static final String SPEED = "speed";

    private float mHorizontalAngle;
    private float mHorizontalSpeed;

    /**
     * Both values stay 0 until a setter or one of the init methods assigns them.
     */
    public PanoramaAction() {

    }

    public PanoramaAction(float angle, float speed) {
        mHorizontalAngle = angle;
        mHorizontalSpeed = speed;
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject jsonData) throws JSONException {
        jsonData.put("type", TYPE);
        jsonData.put(ANGLE, mHorizontalAngle);
        jsonData.put(SPEED, mHorizontalSpeed);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject jsonData) throws JSONException {
        // getDouble throws JSONException when a key is absent or not numeric, and the double is
        // narrowed to float, so 0.1 comes back as 0.1f.
        mHorizontalAngle = (float) jsonData.getDouble(ANGLE);
        mHorizontalSpeed = (float) jsonData.getDouble(SPEED);
    }

    @Override
    @NonNull
    public ARMavlinkMissionItem createMissionItem() {
        // The second and fourth arguments are always 0, and initWithMissionItem does not read them
        // back.
        return ARMavlinkMissionItem.CreateMavlinkCreatePanoramaMissionItem(mHorizontalAngle, 0, mHorizontalSpeed, 0);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem) {
        // Reads the angle from param1 and the speed from param3, relying on the factory call in
        // createMissionItem storing its first and third arguments there.
        mHorizontalAngle = missionItem.getParam1();
        mHorizontalSpeed = missionItem.getParam3();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PanoramaAction that = (PanoramaAction) o;

        if (Float.compare(that.mHorizontalAngle, mHorizontalAngle) != 0) return false;
        if (Float.compare(that.mHorizontalSpeed, mHorizontalSpeed) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // -0.0f is not != +0.0f, so it hashes to 0 just like +0.0f even though Float.compare in
        // equals tells them apart; equal objects still get equal hashes. An action with angle 0
        // and speed 0 hashes to 0.
        int result = (mHorizontalAngle != +0.0f ? Float.floatToIntBits(mHorizontalAngle) : 0);
        result = 31 * result + (mHorizontalSpeed != +0.0f ? Float.floatToIntBits(mHorizontalSpeed) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Panorama{" +
                "Angle=" + mHorizontalAngle +
                ", Speed=" + mHorizontalSpeed +
                '}';
    }

    public float getHorizontalAngle() {
        return mHorizontalAngle;
    }

    public void setHorizontalAngle(float horizontalAngle) {
        mHorizontalAngle = horizontalAngle;
    }

    public float getHorizontalSpeed() {
        return mHorizontalSpeed;
    }

    public void setHorizontalSpeed(float horizontalSpeed) {
        mHorizontalSpeed = horizontalSpeed;
    }

}
