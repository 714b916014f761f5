/*
 * Models the start-image-capture step of a flight plan: capture period, picture count and
 * resolution. It converts to and from a JSON object tagged with type "ImageStartCapture", and to
 * and from a mavlink mission item, with param1 as period, param2 as picture count and param3 as
 * resolution.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

import org.json.JSONException;
import org.json.JSONObject;

public class StartImageCaptureAction extends FlightPlanAction {

    private static final String PERIOD = "period";
    private static final String NB_OF_PICTURE = "nbOfPictures";
    private static final String RESOLUTION = "resolution";
    /**
     * Written as the "type" value; SavedPlanParser passes this string to FlightPlanActionFactory
     * when reading an action back.
     */
    protected static final String TYPE = "ImageStartCapture";

    private int mNbOfPicture;
    private float mPeriod;
    private float mResolution;

    public StartImageCaptureAction() {
        super();
        // The picture count defaults to 0; the no-arg constructor leaves period and resolution at
        // 0.
        mNbOfPicture = 0;
    }

    public StartImageCaptureAction(float frequency, float resolution)
    {
        super();
        // The frequency argument is stored unchanged as the period.
        mPeriod = frequency;
        mNbOfPicture = 0;
        mResolution = resolution;
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject data) throws JSONException {
        data.put("type", TYPE);
        data.put(PERIOD, mPeriod);
        data.put(RESOLUTION, mResolution);
        data.put(NB_OF_PICTURE, mNbOfPicture);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject jsonData) throws JSONException {
        // All three keys are required; a missing key makes getDouble or getInt throw
        // JSONException.
        this.mPeriod = (float) jsonData.getDouble(PERIOD);
        this.mResolution = (float) jsonData.getDouble(RESOLUTION);
        this.mNbOfPicture = jsonData.getInt(NB_OF_PICTURE);
    }

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem() {
        return ARMavlinkMissionItem.CreateMavlinkImageStartCaptureMissionItem(mPeriod,mNbOfPicture,mResolution);
    }

    @Override
    public void initWithMissionItem (@NonNull ARMavlinkMissionItem item) {
        this.mPeriod = item.getParam1();
        // The float param2 is truncated to an int count.
        this.mNbOfPicture = (int) item.getParam2();
        this.mResolution = item.getParam3();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StartImageCaptureAction that = (StartImageCaptureAction) o;

        // Float.compare treats NaN as equal to NaN and +0.0 as different from -0.0.
        if (Float.compare(that.mPeriod, mPeriod) != 0) return false;
        if (mNbOfPicture != that.mNbOfPicture) return false;
        return Float.compare(that.mResolution, mResolution) == 0;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, in the usual 31-multiplier pattern.
        int result = (mPeriod != +0.0f ? Float.floatToIntBits(mPeriod) : 0);
        result = 31 * result + mNbOfPicture;
        result = 31 * result + (mResolution != +0.0f ? Float.floatToIntBits(mResolution) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImageStartCapture{" +
                "period=" + mPeriod +
                ", resolution=" + mResolution +
                '}';
    }

    public float getPeriod() {
        return mPeriod;
    }

    public void setPeriod(float period) {
        mPeriod = period;
    }

    public int getNbOfPicture(){
        return mNbOfPicture;
    }

    public void setNbOfPicture(int nbOfPicture){
        mNbOfPicture = nbOfPicture;
    }

    public float getResolution() {
        return mResolution;
    }

    public void setResolution(float resolution)
    {
        mResolution = resolution;
    }
}
