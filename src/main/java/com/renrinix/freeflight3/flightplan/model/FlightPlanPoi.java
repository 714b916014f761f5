/*
 * Holds a point of interest with a position, a color and an altitude, and converts it to and from
 * JSON and to and from a Mavlink region-of-interest mission item. The index is not written to
 * JSON; it goes only into the mission item and into equals and hashCode, and it is what a waypoint
 * stores in JSON to refer to its poi. A poi made with the no-argument constructor has no position
 * until initWithJsonObject, initWithMissionItem or setLatLng runs, so saving or building a mission
 * item must come after one of them.
 */
package com.renrinix.freeflight3.flightplan.model;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.arsdk.armavlink.MAV_ROI;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightPlanPoi implements IJsonAble, IMavlinkAble
{

    public static final int[] FLIGHTPLAN_POI_COLORS = {
            Color.rgb(184,76,69),
            Color.rgb(324,61,100),
            Color.rgb(205,100,76),
            Color.rgb(140,48,52),
            Color.rgb(358,55,100),
            Color.rgb(185,83,43),
            Color.rgb(156,63,72),
            Color.rgb(216,83,45),
            Color.rgb(324,69,68),
            Color.rgb(140,80,52),
            Color.rgb(240,100,55)
    };

    private static final String PROPERTY_LATITUDE = "latitude";
    private static final String PROPERTY_LONGITUDE = "longitude";
    private static final String PROPERTY_ALTITUDE = "altitude";
    private static final String PROPERTY_COLOR = "color";

    private float mAltitude;

    private int mColor;

    @NonNull
    private LatLng mLatLng;

    private int mIndex;

    /**
     * The sort is in ascending int order at class load, so FLIGHTPLAN_POI_COLORS[0], the fallback
     * color in initWithJsonObject, is the smallest packed value rather than the first one listed.
     */
    static
    {
        // keep the color array sorted.
        Arrays.sort(FLIGHTPLAN_POI_COLORS);
    }

    public FlightPlanPoi()
    {
    }

    public FlightPlanPoi(int color, float altitude, @NonNull LatLng latLng)
    {
        mAltitude = altitude;
        mColor = color;
        mLatLng = latLng;
    }

    @Override
    public void saveToJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        rootObj.put(PROPERTY_LATITUDE, mLatLng.latitude);
        rootObj.put(PROPERTY_LONGITUDE, mLatLng.longitude);
        rootObj.put(PROPERTY_ALTITUDE, mAltitude);
        rootObj.put(PROPERTY_COLOR, mColor);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        // Each missing key falls back to zero, and a missing color falls back to the first sorted
        // color; mIndex is not read and keeps its current value.
        mAltitude = rootObj.has(PROPERTY_ALTITUDE) ? (float) rootObj.getDouble(PROPERTY_ALTITUDE) : 0;
        mColor = rootObj.has(PROPERTY_COLOR) ? rootObj.getInt(PROPERTY_COLOR) : FLIGHTPLAN_POI_COLORS[0];
        final double lat = rootObj.has(PROPERTY_LATITUDE) ? rootObj.getDouble(PROPERTY_LATITUDE) : 0;
        final double lon = rootObj.has(PROPERTY_LONGITUDE) ? rootObj.getDouble(PROPERTY_LONGITUDE) : 0;
        mLatLng = new LatLng(lat, lon);
    }

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        // Passes mIndex along with the location; latitude and longitude are narrowed from double
        // to float, so the mission item carries less precision than the LatLng.
        return ARMavlinkMissionItem.CreateMavlinkSetROI(MAV_ROI.MAV_ROI_LOCATION,(short) 0, mIndex,
                (float) mLatLng.latitude, (float) mLatLng.longitude, mAltitude);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // Reads back only position and altitude, taking X as latitude and Y as longitude as
        // createMissionItem writes them; color and index keep their current values.
        mAltitude = missionItem.getZ();
        mLatLng = new LatLng(missionItem.getX(), missionItem.getY());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlightPlanPoi that = (FlightPlanPoi) o;

        // With the tolerance, latitudes 45.00001 and 45.00009 count as equal because they differ
        // by 0.00008; altitude, color and index must match exactly.
        return mIndex == that.mIndex
            && Float.compare(that.mAltitude, mAltitude) == 0
            && mColor == that.mColor
            // compare latlng with a 0.0001 degree tolerance.
            && Math.abs(mLatLng.latitude - that.mLatLng.latitude) < 0.0001
            && Math.abs(mLatLng.longitude - that.mLatLng.longitude) < 0.0001;
    }

    @Override
    public int hashCode()
    {
        int result = mIndex;
        // The +0.0f test makes 0.0f and -0.0f both hash to 0.
        result = 31 * result + (mAltitude != +0.0f ? Float.floatToIntBits(mAltitude) : 0);
        result = 31 * result + (mColor);
        result = 31 * result + mLatLng.hashCode();
        return result;
    }

    /********************************************************************
     *
     * getters & setters
     *
     *******************************************************************/

    public float getAltitude()
    {
        return mAltitude;
    }

    public void setAltitude(float altitude)
    {
        this.mAltitude = altitude;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        this.mColor = color;
    }

    @NonNull
    public LatLng getLatLng()
    {
        return mLatLng;
    }

    public void setLatLng(@NonNull LatLng latLng)
    {
        this.mLatLng = latLng;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }
}
