/*
 * Models one flight plan waypoint: position, altitude, speed, heading and how that heading is
 * chosen, plus an optional poi and a list of actions. It converts to and from JSON and to and from
 * a Mavlink navigation waypoint mission item, where the heading is stored as 360 minus the yaw.
 * updateYaw recomputes the heading from the poi or from the neighbouring waypoints passed in, and
 * falls back to mLastYaw, which the constructors, setParams, initWithJsonObject,
 * initWithMissionItem and setLastYaw set. In JSON the poi is kept only as its index, and neither
 * JSON nor mission items carry the actions or the lock flag.
 */
package com.renrinix.freeflight3.flightplan.model;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.freeflight3.utils.MathUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightPlanWayPoint implements IJsonAble, IMavlinkAble
{
    private static final String PROPERTY_ALTITUDE = "altitude";
    private static final String PROPERTY_SPEED = "speed";
    private static final String PROPERTY_YAW = "yaw";
    private static final String PROPERTY_LATITUDE = "latitude";
    private static final String PROPERTY_LONGITUDE = "longitude";
    private static final String PROPERTY_POI = "poi";
    private static final String PROPERTY_CONTINUE = "continue";
    private static final String PROPERTY_FOLLOW_POI = "followPOI";
    private static final String PROPERTY_FOLLOW = "follow";
    private static final String PROPERTY_TYPE = "type";
    private static final String PROPERTY_LAST_YAW = "lastYaw";

    /**
     * Values of mFollow, choosing which neighbouring waypoint updateYaw points the heading at;
     * initWithJsonObject maps any other stored value to FOLLOW_NONE.
     */
    public static final int FOLLOW_NONE     = 0x00000000;
    public static final int FOLLOW_NEXT     = 0x00000001;
    public static final int FOLLOW_PREVIOUS = 0x00000002;

    private boolean mContinueMode = false;

    @IntDef({FOLLOW_NONE, FOLLOW_NEXT, FOLLOW_PREVIOUS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FollowMode {}

    // 0 : None
    // 1 : Next
    // 2 : Previous
    private int mFollow = FOLLOW_NEXT;

    private float mAltitude;

    private float mYaw;

    /**
     * Heading that updateYaw falls back to when no poi or neighbour applies; setYaw does not
     * change it, so a yaw set by hand is overwritten by the next updateYaw that finds no target.
     */
    private float mLastYaw;

    private int mSpeed;

    /**
     * Starts at -1; the copy constructor copies it, copyParams does not.
     */
    private int mIndex = -1;

    @Nullable
    private FlightPlanPoi mPoi;

    /**
     * Stays null until an action is added; addAction and addActions create the list on demand, and
     * setActions may set it back to null.
     */
    @Nullable
    private List<FlightPlanAction> mActions;

    private boolean mFollowPoi = false;

    // true if wp is locked on Poi.
    private boolean mIsLockedOnPoi = false;

    /**
     * Null after the no-argument constructor until initWithJsonObject, initWithMissionItem,
     * setParams or setLatLng assigns it; saving or building a mission item needs it set first.
     */
    @NonNull
    private LatLng mLatLng;

    public FlightPlanWayPoint()
    {
    }

    public FlightPlanWayPoint(@NonNull LatLng latLng, float altitude, int speed, float yaw)
    {
        mLatLng = latLng;
        mAltitude = altitude;
        mSpeed = speed;
        mYaw = yaw;
        mLastYaw = yaw;
    }

    public FlightPlanWayPoint(@NonNull LatLng latLng, float altitude, int speed, float yaw, int follow, boolean continueMode, @Nullable FlightPlanPoi poi)
    {
        // setParams sets mFollowPoi from whether a poi is given, but mIsLockedOnPoi stays false
        // here, unlike setPoi, which sets both.
        setParams(latLng, altitude, speed, yaw, follow, continueMode, poi != null);
        mPoi = poi;
    }

    public FlightPlanWayPoint(@NonNull FlightPlanWayPoint wp)
    {
        // Copies the flight parameters and the index only; the poi, the actions and the lock flag
        // are not copied, and mLastYaw becomes the source's current yaw.
        copyParams(wp);
        mIndex = wp.mIndex;
    }

    public void copyParams(@NonNull FlightPlanWayPoint wp)
    {
        setParams(wp.mLatLng, wp.mAltitude, wp.mSpeed, wp.mYaw, wp.mFollow, wp.mContinueMode, wp.mFollowPoi);
    }

    public void setParams(LatLng latLng, float altitude, int speed, float yaw, int follow, boolean continueMode, boolean followPoi)
    {
        mLatLng = latLng;
        mAltitude = altitude;
        mSpeed = speed;
        mYaw = yaw;
        // Resets the fallback heading too, so a later updateYaw with no target keeps this yaw.
        mLastYaw = yaw;
        mFollow = follow;
        mContinueMode = continueMode;
        mFollowPoi = followPoi;
    }


    /********************************************************************
     *
     * Json
     *
     *******************************************************************/

    @Override
    public void saveToJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        rootObj.put(PROPERTY_LATITUDE, mLatLng.latitude);
        rootObj.put(PROPERTY_LONGITUDE, mLatLng.longitude);
        rootObj.put(PROPERTY_ALTITUDE, mAltitude);
        rootObj.put(PROPERTY_YAW, mYaw);
        rootObj.put(PROPERTY_SPEED, mSpeed);
        if (mPoi != null)
        {
            // Only the poi index is written; with no poi the key is absent.
            rootObj.put(PROPERTY_POI, mPoi.getIndex());
        }
        rootObj.put(PROPERTY_CONTINUE, mContinueMode);
        rootObj.put(PROPERTY_FOLLOW_POI, mFollowPoi);
        rootObj.put(PROPERTY_FOLLOW, mFollow);
        rootObj.put(PROPERTY_LAST_YAW, mLastYaw);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject rootObj) throws JSONException
    {
        mAltitude = rootObj.has(PROPERTY_ALTITUDE) ? (float) rootObj.getDouble(PROPERTY_ALTITUDE) : 0;
        // Missing keys fall back to zero, except speed, which falls back to 1; mPoi, mActions,
        // mIndex and the lock flag are left untouched.
        mSpeed = rootObj.has(PROPERTY_SPEED) ? rootObj.getInt(PROPERTY_SPEED) : 1;

        double lat = rootObj.has(PROPERTY_LATITUDE) ? rootObj.getDouble(PROPERTY_LATITUDE) : 0;
        double lon = rootObj.has(PROPERTY_LONGITUDE) ? rootObj.getDouble(PROPERTY_LONGITUDE) : 0;
        mLatLng = new LatLng(lat, lon);

        mYaw = rootObj.has(PROPERTY_YAW) ? (float) rootObj.getDouble(PROPERTY_YAW) : 0;

        mContinueMode = rootObj.has(PROPERTY_CONTINUE) && rootObj.getBoolean(PROPERTY_CONTINUE);

        // A missing key gives FOLLOW_NONE, not the FOLLOW_NEXT the field starts with; an unknown
        // value such as 5 also becomes FOLLOW_NONE.
        int follow = rootObj.has(PROPERTY_FOLLOW) ? rootObj.getInt(PROPERTY_FOLLOW) : FOLLOW_NONE;
        if (follow != FOLLOW_NONE && follow != FOLLOW_NEXT && follow != FOLLOW_PREVIOUS)
        {
            follow = FOLLOW_NONE;
        }
        mFollow = follow;

        mFollowPoi = rootObj.has(PROPERTY_FOLLOW_POI) && rootObj.getBoolean(PROPERTY_FOLLOW_POI);

        mLastYaw = rootObj.has(PROPERTY_LAST_YAW) ? (float) rootObj.getDouble(PROPERTY_LAST_YAW) : 0;
    }

    /********************************************************************
     *
     * Mavlink
     *
     *******************************************************************/

    @NonNull
    @Override
    public ARMavlinkMissionItem createMissionItem()
    {
        // The heading goes out as 360 minus the yaw, so a yaw of 90 is sent as 270 and a yaw of 0
        // as 360; latitude and longitude are narrowed to float.
        return ARMavlinkMissionItem.CreateMavlinkNavWaypointMissionItem((float) mLatLng.latitude, (float) mLatLng.longitude, mAltitude, 360.f - mYaw);
    }

    @Override
    public void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem)
    {
        // Undoes the conversion in createMissionItem, so a param4 of 270 gives a yaw of 90, and
        // resets mLastYaw to match; speed, follow mode and poi are kept.
        mLastYaw = mYaw = (360.f - missionItem.getParam4());
        mAltitude = missionItem.getZ();

        double lat = missionItem.getX();
        double lon = missionItem.getY();
        mLatLng = new LatLng(lat, lon);
    }

    /********************************************************************
     *
     * Override
     *
     *******************************************************************/

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlightPlanWayPoint wayPoint = (FlightPlanWayPoint) o;

        // Compares altitude, speed, yaw, follow mode, continue mode and exact position; index,
        // poi, actions, follow-poi, lock flag and last yaw are ignored, the same fields hashCode
        // leaves out.
        return Float.compare(wayPoint.mAltitude, mAltitude) == 0
                && mSpeed == wayPoint.mSpeed
                && Float.compare(wayPoint.mYaw, mYaw) == 0
                && mFollow == wayPoint.mFollow
                && mContinueMode == wayPoint.mContinueMode
                && !(mLatLng != null ? !mLatLng.equals(wayPoint.mLatLng) : wayPoint.mLatLng != null);

    }

    @Override
    public int hashCode()
    {
        int result = (mAltitude != +0.0f ? Float.floatToIntBits(mAltitude) : 0);
        result = 31 * result + mSpeed;
        result = 31 * result + (mYaw != +0.0f ? Float.floatToIntBits(mYaw) : 0);
        result = 31 * result + (mLatLng != null ? mLatLng.hashCode() : 0);
        result = 31 * result + mFollow;
        result = 31 * result + (mContinueMode ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "WayPoint{" +
                "altitude=" + mAltitude +
                ", speed=" + mSpeed +
                ", yaw=" + mYaw +
                ", latLng=" + mLatLng +
                ", follow=" + mFollow +
                ", continueMode=" + mContinueMode +
                '}';
    }

    /********************************************************************
     *
     * actions
     *
     *******************************************************************/

    public void addAction(@NonNull FlightPlanAction action)
    {
        // Creates the list on the first add, so callers may add to a waypoint whose actions are
        // null.
        if (mActions == null)
        {
            mActions = new ArrayList<>();
        }
        mActions.add(action);
    }

    public void addActions(@NonNull List<FlightPlanAction> actions)
    {
        if (mActions == null)
        {
            mActions = new ArrayList<>();
        }
        mActions.addAll(actions);
    }

    /********************************************************************
     *
     * helper
     *
     *******************************************************************/

    public void updateYaw(@Nullable FlightPlanWayPoint previousWp, @Nullable FlightPlanWayPoint nextWp)
    {
        float yaw = mLastYaw;
        // The checks run in priority order: first the poi, when followPoi is set or the next
        // waypoint refers to the same poi object; then the next waypoint for FOLLOW_NEXT; then the
        // previous one for FOLLOW_PREVIOUS. For example, FOLLOW_PREVIOUS with a null previousWp
        // keeps mLastYaw.
        if (mPoi != null && (mFollowPoi || (nextWp != null && nextWp.mPoi == mPoi)))
        {
            yaw = MathUtils.computeYaw(mLatLng, mPoi.getLatLng());
        }
        else if (mFollow == FOLLOW_NEXT && nextWp != null)
        {
            yaw = MathUtils.computeYaw(mLatLng, nextWp.getLatLng());
        }
        else if (mFollow == FOLLOW_PREVIOUS && previousWp != null)
        {
            yaw = MathUtils.computeYaw(mLatLng, previousWp.getLatLng());
        }
        // Only mYaw changes and mLastYaw stays, so each call starts again from the same fallback.
        mYaw = yaw;
    }

    /********************************************************************
     *
     * Getters & Setters
     *
     *******************************************************************/

    /**
     * Poi that waypoint is linked to, if any.
     */
    @Nullable
    public FlightPlanPoi getPoi()
    {
        return mPoi;
    }

    /**
     * Set poi to follow for this waypoint, also sets 'followPoi' and 'lockedOnPoi' to whether a poi is given.
     * @param poi Poi to follow
     */
    public void setPoi(@Nullable FlightPlanPoi poi)
    {
        mPoi = poi;
        mFollowPoi = poi != null;
        mIsLockedOnPoi = poi != null;
    }

    public float getAltitude()
    {
        return mAltitude;
    }

    public void setAltitude(float altitude)
    {
        mAltitude = altitude;
    }

    public int getSpeed()
    {
        return mSpeed;
    }

    public void setSpeed(int speed)
    {
        mSpeed = speed;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }

    public float getYaw()
    {
        return mYaw;
    }

    /**
     * Set yaw for the waypoint.
     * @param yaw         yaw of the waypoint
     */
    public void setYaw(float yaw)
    {
        mYaw = yaw;
    }

    @NonNull
    public LatLng getLatLng()
    {
        return mLatLng;
    }

    public void setLatLng(@NonNull LatLng latLng)
    {
        mLatLng = latLng;
    }

    public
    @FollowMode
    int getFollow()
    {
        return mFollow;
    }

    public void setFollow(@FollowMode int follow)
    {
        mFollow = follow;
    }

    public boolean isContinueMode()
    {
        return mContinueMode;
    }

    public void setContinueMode(boolean continueMode)
    {
        mContinueMode = continueMode;
    }

    @Nullable
    public List<FlightPlanAction> getActions()
    {
        return mActions;
    }

    public void setActions(@Nullable List<FlightPlanAction> actions)
    {
        mActions = actions;
    }

    public void setIsLockedOnPoi(boolean isLockedOnPoi)
    {
        mIsLockedOnPoi = isLockedOnPoi;
    }

    public boolean isLockedOnPoi()
    {
        return mIsLockedOnPoi;
    }

    public boolean isFollowPoi()
    {
        return mFollowPoi;
    }

    public void setFollowPoi(boolean followPoi)
    {
        mFollowPoi = followPoi;
    }

    public void setLastYaw(float lastYaw)
    {
        mLastYaw = lastYaw;
    }
}
