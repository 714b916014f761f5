/*
 * Stores the map camera of a saved flight plan: its center, latitude and longitude spans, zoom,
 * tilt, rotation and map type. It writes these to a JSONObject and reads them back from one.
 * equals and hashCode cover exactly the persisted fields, so two infos restored from the same JSON
 * compare equal. mMiniZoom is set only through its setter; it is not saved to JSON, not compared
 * and not taken by the constructor.
 */
package com.renrinix.freeflight3.flightplan.model;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlanMapInfo implements IJsonAble
{

    private static final String PROPERTY_LONGITUDE = "longitude";
    private static final String PROPERTY_LATITUDE = "latitude";
    private static final String PROPERTY_LATITUDE_DELTA = "latitudeDelta";
    private static final String PROPERTY_LONGITUDE_DELTA = "longitudeDelta";
    private static final String PROPERTY_ZOOM_LEVEL = "zoomLevel";
    private static final String PROPERTY_ROTATION = "rotation";
    private static final String PROPERTY_TILT = "tilt";
    private static final String PROPERTY_MAP_TYPE = "mapType";

    private double mCenterLat;
    private double mCenterLng;
    private double mLatitudeDelta;
    private double mLongitudeDelta;
    private float mZoom;
    private float mMiniZoom;
    private float mTilt;
    private float mRotation;
    /**
     * Starts as the satellite map type, but initWithJsonObject uses 0 when the key is missing, not
     * this default.
     */
    private int mMapType = GoogleMap.MAP_TYPE_SATELLITE;

    public SavedPlanMapInfo()
    {
    }

    /**
     * Leaves mMiniZoom at 0; call setMiniZoom separately.
     */
    public SavedPlanMapInfo(double latitude, double longitude, double latitudeDelta, double longitudeDelta, float zoom, float tilt, float rotation, int mapType)
    {
        mCenterLat = latitude;
        mCenterLng = longitude;
        mLatitudeDelta = latitudeDelta;
        mLongitudeDelta = longitudeDelta;
        mZoom = zoom;
        mTilt = tilt;
        mRotation = rotation;
        mMapType = mapType;
    }


    @Override
    public void saveToJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        // Float fields are widened to double here and read back with getDouble and a float cast,
        // so zoom, rotation and tilt return as the same float values and equals still holds after
        // a round trip.
        rootObj.put(PROPERTY_LONGITUDE, mCenterLng);
        rootObj.put(PROPERTY_LATITUDE, mCenterLat);
        rootObj.put(PROPERTY_LONGITUDE_DELTA, mLongitudeDelta);
        rootObj.put(PROPERTY_LATITUDE_DELTA, mLatitudeDelta);
        rootObj.put(PROPERTY_ZOOM_LEVEL, mZoom);
        rootObj.put(PROPERTY_ROTATION, mRotation);
        rootObj.put(PROPERTY_TILT, mTilt);
        rootObj.put(PROPERTY_MAP_TYPE, mMapType);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        // Every missing key falls back to 0, so an empty object gives a zero center, zero spans,
        // zoom 0 and map type 0; mMiniZoom is not touched.
        mCenterLat = rootObj.has(PROPERTY_LATITUDE) ? rootObj.getDouble(PROPERTY_LATITUDE) : 0;
        mCenterLng = rootObj.has(PROPERTY_LONGITUDE) ? rootObj.getDouble(PROPERTY_LONGITUDE) : 0;
        mZoom = rootObj.has(PROPERTY_ZOOM_LEVEL) ? (float)rootObj.getDouble(PROPERTY_ZOOM_LEVEL) : 0;
        mLatitudeDelta = rootObj.has(PROPERTY_LATITUDE_DELTA) ? rootObj.getDouble(PROPERTY_LATITUDE_DELTA) : 0;
        mLongitudeDelta = rootObj.has(PROPERTY_LONGITUDE_DELTA) ? rootObj.getDouble(PROPERTY_LONGITUDE_DELTA) : 0;
        mRotation = rootObj.has(PROPERTY_ROTATION) ? (float)rootObj.getDouble(PROPERTY_ROTATION) : 0;
        mTilt = rootObj.has(PROPERTY_TILT) ? (float) rootObj.getDouble(PROPERTY_TILT) : 0;
        mMapType = rootObj.has(PROPERTY_MAP_TYPE) ? rootObj.getInt(PROPERTY_MAP_TYPE) : 0;
    }

    /********************************************************************
     *
     * Object override.
     *
     *******************************************************************/

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SavedPlanMapInfo that = (SavedPlanMapInfo) o;

        // Uses Double.compare and Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // unlike the == operator.
        return Double.compare(that.mCenterLat, mCenterLat) == 0
                && Double.compare(that.mCenterLng, mCenterLng) == 0
                && Double.compare(that.mLatitudeDelta, mLatitudeDelta) == 0
                && Double.compare(that.mLongitudeDelta, mLongitudeDelta) == 0
                && Float.compare(that.mZoom, mZoom) == 0
                && Float.compare(that.mTilt, mTilt) == 0
                && Float.compare(that.mRotation, mRotation) == 0
                && mMapType == that.mMapType;
    }

    @Override
    public int hashCode()
    {
        long temp;
        int result;
        // Each double is folded by XOR-ing the high and low 32 bits of its bit pattern, the same
        // mix Double.hashCode uses, and then combined with the multiplier 31.
        temp = Double.doubleToLongBits(mCenterLat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mCenterLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLatitudeDelta);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLongitudeDelta);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // The +0.0f test makes 0.0f and -0.0f hash alike; equal objects still always get equal
        // hashes.
        result = 31 * result + (mZoom != +0.0f ? Float.floatToIntBits(mZoom) : 0);
        result = 31 * result + (mTilt != +0.0f ? Float.floatToIntBits(mTilt) : 0);
        result = 31 * result + (mRotation != +0.0f ? Float.floatToIntBits(mRotation) : 0);
        result = 31 * result + (mMapType);
        return result;
    }

    /********************************************************************
     *
     * Getters & setters
     *
     *******************************************************************/

    public double getCenterLat()
    {
        return mCenterLat;
    }

    public void setCenterLat(double centerLat)
    {
        mCenterLat = centerLat;
    }

    public double getCenterLng()
    {
        return mCenterLng;
    }

    public void setCenterLng(double centerLng)
    {
        mCenterLng = centerLng;
    }

    public double getLatitudeDelta()
    {
        return mLatitudeDelta;
    }

    public void setLatitudeDelta(double latitudeDelta)
    {
        mLatitudeDelta = latitudeDelta;
    }

    public double getLongitudeDelta()
    {
        return mLongitudeDelta;
    }

    public void setLongitudeDelta(double longitudeDelta)
    {
        mLongitudeDelta = longitudeDelta;
    }

    public float getZoom()
    {
        return mZoom;
    }

    public void setZoom(float zoom)
    {
        mZoom = zoom;
    }

    public float getTilt()
    {
        return mTilt;
    }

    public void setTilt(float tilt)
    {
        mTilt = tilt;
    }

    public float getRotation()
    {
        return mRotation;
    }

    public void setRotation(float rotation)
    {
        mRotation = rotation;
    }

    public int getMapType()
    {
        return mMapType;
    }

    public void setMapType(int mapType)
    {
        mMapType = mapType;
    }

    /**
     * Kept only in memory; saveToJsonObject does not write it and initWithJsonObject does not
     * reset it.
     */
    public float getMiniZoom() {
        return mMiniZoom;
    }

    public void setMiniZoom(float miniZoom) {
        mMiniZoom = miniZoom;
    }


}
