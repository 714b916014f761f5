/*
 * Turns a flight plan into a MAVLink mission file through the ARMavlinkFileGenerator. Mission
 * items are added in the order of the save calls. General and map info are refused because the
 * format has no place for them. For each way point, it adds a change-speed item when the speed
 * differs from the last one, then the way point item, then a view-mode item when the mode changes.
 * Actions are built relative to the last way point saved. commit writes the file and then disposes
 * of the generator, so it must be the final call.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.armavlink.ARMavlinkException;
import com.renrinix.arsdk.armavlink.ARMavlinkFileGenerator;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.arsdk.armavlink.MAV_VIEW_MODE_TYPE;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

import java.util.List;

public class MavlinkEditor implements ISavedPlanEditor
{
    /*
     * Members
     */

    @NonNull
    private ARMavlinkFileGenerator mMavlinkFileGenerator;

    /**
     * When null, commit falls back to the cached MAVLink file path.
     */
    @Nullable
    private String mMavlinkFilePath;

    /**
     * Stays null until the first saveWayPoint, so actions saved before it get a null previous way
     * point.
     */
    @Nullable
    private FlightPlanWayPoint mPreviousWayPoint;

    // last speed written, a change speed item is only added when it differs
    private int mPreviousSpeed = -1;

    // last view mode written, a view mode item is only added when it differs
    private MAV_VIEW_MODE_TYPE mPreviousViewMode = null;

    /*
     * Constructors
     */

    public MavlinkEditor(@Nullable String mavlinkFilePath) throws ARMavlinkException
    {
        mMavlinkFilePath = mavlinkFilePath;
        mMavlinkFileGenerator = new ARMavlinkFileGenerator();
    }


    /*
     * Implements ISavedPlanEditor
     */

    @Override
    public void saveGeneralInfo(@NonNull SavedPlanGeneralInfo savePlanItem)
    {
        throw new UnsupportedOperationException("Can't save savePlanItem to mavlink file");
    }

    @Override
    public void saveMapInfo(@NonNull SavedPlanMapInfo mapInfo)
    {
        throw new UnsupportedOperationException("Can't save mapInfo to mavlink file");
    }

    @Override
    public void savePois(@NonNull List<FlightPlanPoi> poiList)
    {
        for (FlightPlanPoi poi : poiList)
        {
            mMavlinkFileGenerator.addMissionItem(poi.createMissionItem());
        }
    }

    @Override
    public void saveWayPoint(@NonNull FlightPlanWayPoint wayPoint, @Nullable FlightPlanWayPoint nextWayPoint)
    {
        // Starts at -1, so the first way point always adds a speed item. For example, speeds 5, 5,
        // 8 add speed items only before the first and third way points.
        if (wayPoint.getSpeed() != mPreviousSpeed) {
            mPreviousSpeed = wayPoint.getSpeed();
            mMavlinkFileGenerator.addMissionItem(ARMavlinkMissionItem.CreateMavlinkChangeSpeedMissionItem(0, mPreviousSpeed, -1));
        }
        mMavlinkFileGenerator.addMissionItem(wayPoint.createMissionItem());

        // Set the view mode:
        MAV_VIEW_MODE_TYPE viewModeType;
        int poiIndex = -1;
        // The POIs are compared by reference, so ROI mode is chosen only when the next way point
        // holds the same POI object. poiIndex stays -1 for the other modes.
        if((wayPoint.getPoi() != null) && (nextWayPoint != null) && (wayPoint.getPoi() == nextWayPoint.getPoi())) {
            viewModeType = MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_ROI;
            poiIndex = wayPoint.getPoi().getIndex();
        } else if(wayPoint.isContinueMode()) {
            viewModeType = MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_CONTINUE;
        } else {
            viewModeType = MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_ABSOLUTE;
        }
        // mPreviousViewMode starts null and equals(null) is false, so the first way point always
        // adds a view-mode item.
        if(!viewModeType.equals(mPreviousViewMode)) {
            mMavlinkFileGenerator.addMissionItem(ARMavlinkMissionItem.CreateMavlinkSetViewMode(viewModeType, poiIndex));
            mPreviousViewMode = viewModeType;
        }

        mPreviousWayPoint = wayPoint;
    }

    @Override
    public void saveActions(@NonNull List<FlightPlanAction> actions)
    {
        for (FlightPlanAction action : actions)
        {
            // Each action is built against the last saved way point. LandingAction uses it to
            // place the landing.
            mMavlinkFileGenerator.addMissionItem(action.createMissionItem(mPreviousWayPoint));
        }
    }

    @Override
    public void commit()
    {
        if (mMavlinkFilePath == null)
        {
            mMavlinkFilePath = SavedPlanParser.CACHED_MAVLINK_FILE_PATH;
        }

        // Items are written in the order they were added by the save calls.
        mMavlinkFileGenerator.CreateMavlinkFile(mMavlinkFilePath);

        mMavlinkFileGenerator.dispose();
        // Once the generator is nulled, any later save or commit call on this editor throws
        // NullPointerException.
        mMavlinkFileGenerator = null;
    }
}
