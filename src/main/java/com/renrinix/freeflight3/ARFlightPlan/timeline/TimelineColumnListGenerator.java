/*
 * Turns a flight plan read from an IWayPointActionProvider into an ordered list of timeline
 * columns, each with a duration, a width and an end position. generate handles take-off actions
 * first, then each waypoint followed by its own actions. Waypoints and take-off, landing, panorama
 * and delay actions each produce a column through createColumn, while tilt and capture actions
 * only set pending state that createColumn attaches to later columns. Altitude, previous waypoint,
 * landing flag and running totals persist across calls, so the width, total-time and minimum-width
 * getters are meant to be read after generate.
 */
package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPLanding;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRecord;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRotate;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakeOff;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakePicture;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTilt;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPWait;
import com.renrinix.freeflight3.ARFlightPlan.model.DelayAction;
import com.renrinix.freeflight3.ARFlightPlan.model.IWayPointActionProvider;
import com.renrinix.freeflight3.ARFlightPlan.model.LandingAction;
import com.renrinix.freeflight3.ARFlightPlan.model.PanoramaAction;
import com.renrinix.freeflight3.ARFlightPlan.model.StartImageCaptureAction;
import com.renrinix.freeflight3.ARFlightPlan.model.StartVideoCaptureAction;
import com.renrinix.freeflight3.ARFlightPlan.model.StopImageCaptureAction;
import com.renrinix.freeflight3.ARFlightPlan.model.StopVideoCaptureAction;
import com.renrinix.freeflight3.ARFlightPlan.model.TakeOffAction;
import com.renrinix.freeflight3.ARFlightPlan.model.TiltAction;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.flightplan.FlightPlanConstants;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimelineColumnListGenerator
{
    @NonNull
    private List<TimelineColumn> mColumnParams;

    @NonNull
    private List<Float> mColumnWidths = new ArrayList<>();

    /**
     * Sum of column durations. Once it is Float.MAX_VALUE it stays there, because createColumn
     * only adds to it while it is below that value.
     */
    private float mTotalTime;

    @NonNull
    private HashMap<FlightPlanTimelineAction, FlightPlanAction> mActionMap;

    /**
     * True from a landing until the next take-off. Waypoints and panoramas found in between get an
     * unbounded duration.
     */
    private boolean mIsLandingPresent;

    @Nullable
    private FlightPlanTimelineAction mMediaAction;

    /**
     * Width used for zero-duration columns and for the waypoint of index 0, in place of a
     * time-scaled width.
     */
    private float mMinColumnWidth;

    @NonNull
    private ProductCharacteristics mCharacteristics;

    /**
     * Pending tilt, attached to the next column created and then cleared, so each tilt appears on
     * one column only.
     */
    @Nullable
    private TimelineActionFPTilt mTiltAction;

    private float mTakeOffDuration;

    private float mUpwardsSpeed;

    private float mDownwardsSpeed;

    private float mLandingSpeed;

    @Nullable
    private FlightPlanWayPoint mPreviousWayPoint;

    /**
     * Altitude after the last processed step. It is zero before take-off and after a landing,
     * TAKEOFF_HEIGHT right after take-off, and the waypoint's own altitude after each waypoint.
     */
    private float mCurrentAltitude = 0f;

    /**
     * Smallest time-scaled width seen so far. It stays Float.MAX_VALUE if every column used
     * mMinColumnWidth.
     */
    private float mCurrentMinWidth = Float.MAX_VALUE;

    public TimelineColumnListGenerator(@NonNull HashMap<FlightPlanTimelineAction, FlightPlanAction> actionMap, @NonNull ProductCharacteristics characteristics, float minColumnWidth)
    {
        mActionMap = actionMap;
        mCharacteristics = characteristics;
        mMinColumnWidth = minColumnWidth;

        mColumnParams = new ArrayList<>();
        mTakeOffDuration = characteristics.getTakeOffTime();
        mUpwardsSpeed = characteristics.getUpwardsSpeed();
        mDownwardsSpeed = characteristics.getDownwardsSpeed();
        mLandingSpeed = characteristics.getLandingSpeed();
    }

    @NonNull
    public List<TimelineColumn> generate(@NonNull IWayPointActionProvider provider)
    {
        List<FlightPlanAction> actions;
        actions = provider.getTakeOffActions();
        for(FlightPlanAction action : actions)
        {
            onNewActionFound(action);
        }

        List<FlightPlanWayPoint> wayPoints = provider.getWayPoints();
        List<FlightPlanAction> wayPointActions;
        for(FlightPlanWayPoint wp : wayPoints)
        {
            onWayPointFound(wp);

                wayPointActions = wp.getActions();
                // A waypoint with a null or empty action list produces only its own column.
                if(wayPointActions != null && !wayPointActions.isEmpty())
                {
                    for(FlightPlanAction action : wayPointActions)
                    {
                        onNewActionFound(action);
                    }

                }
        }

        return mColumnParams;
    }

    @NonNull
    public List<Float> getColumnWidths()
    {
        return mColumnWidths;
    }

    public float getTotalTime()
    {
        return mTotalTime;
    }

    public float getCurrentMinColumnWidth()
    {
        return mCurrentMinWidth;
    }

    /**
     * The first matching type wins, and an action of any other type is ignored.
     */
    private void onNewActionFound(@NonNull FlightPlanAction action)
    {
        if(action instanceof TakeOffAction)
        {
            onTakeOffActionFound((TakeOffAction)action);
        }
        else if(action instanceof LandingAction)
        {
            onLandingActionFound((LandingAction)action);
        }
        else if(action instanceof PanoramaAction)
        {
            onPanoramaActionFound((PanoramaAction)action);
        }
        else if(action instanceof TiltAction)
        {
            onTiltActionFound((TiltAction)action);
        }
        else if(action instanceof DelayAction)
        {
            onDelayActionFound((DelayAction)action);
        }
        else if(action instanceof StartImageCaptureAction)
        {
            onStartImageActionFound((StartImageCaptureAction)action);
        }
        else if(action instanceof StopImageCaptureAction)
        {
            onStopImageActionFound((StopImageCaptureAction)action);
        }
        else if(action instanceof StartVideoCaptureAction)
        {
            onStartVideoActionFound((StartVideoCaptureAction)action);
        }
        else if(action instanceof StopVideoCaptureAction)
        {
            onStopVideoActionFound((StopVideoCaptureAction)action);
        }
    }

    private void onStartVideoActionFound(@NonNull StartVideoCaptureAction action)
    {
        mMediaAction = new TimelineActionFPRecord();
    }

    private void onStopVideoActionFound(@NonNull StopVideoCaptureAction action)
    {
        mMediaAction = null;
    }

    /**
     * Value 0 takes the capture period and value 1 the format name derived from the resolution, so
     * the casts rely on TimelineActionFPTakePicture keeping that order and those types.
     */
    private void onStartImageActionFound(@NonNull StartImageCaptureAction action)
    {
        mMediaAction = new TimelineActionFPTakePicture();
        ((TimelineActionValueFloat)mMediaAction.getValues().get(0)).setValue(action.getPeriod());
        ((TimelineActionValueString)mMediaAction.getValues().get(1)).setValue(PictureFormat.getFormat(action.getResolution()).getFormatName());
    }

    private void onStopImageActionFound(@NonNull StopImageCaptureAction action)
    {
        mMediaAction = null;
    }

    /**
     * Duration is the current altitude divided by the landing speed, e.g. altitude 10 at speed 2
     * gives 5. A second landing in a row finds altitude zero, gets duration 0 and so the minimum
     * width.
     */
    private void onLandingActionFound(@NonNull LandingAction action)
    {
        FlightPlanTimelineAction navAction = new TimelineActionFPLanding();
        mActionMap.put(navAction, action);
        TimelineColumn column = createColumn(navAction, null, mCurrentAltitude / mLandingSpeed);
        mColumnParams.add(column);

        mIsLandingPresent = true;
        mCurrentAltitude = 0f;
    }

    /**
     * Uses the fixed take-off time and clears the landing flag, so later waypoints get finite
     * durations again.
     */
    private void onTakeOffActionFound(@NonNull TakeOffAction action)
    {
        FlightPlanTimelineAction navAction = new TimelineActionFPTakeOff();
        mActionMap.put(navAction, action);
        TimelineColumn column = createColumn(navAction, null, mTakeOffDuration);
        mColumnParams.add(column);

        mIsLandingPresent = false;
        // Altitude reached right after take off.
        mCurrentAltitude = FlightPlanConstants.TAKEOFF_HEIGHT;
    }

    /**
     * The rotate action computes its own duration from the angle and speed. After a landing, the
     * stored duration and the total become Float.MAX_VALUE, though width and end position were
     * already derived from the finite duration.
     */
    private void onPanoramaActionFound(@NonNull PanoramaAction action)
    {
        TimelineActionFPRotate navAction = new TimelineActionFPRotate();
        navAction.initValues(mCharacteristics);
        navAction.setParameter(action.getHorizontalAngle(), action.getHorizontalSpeed());
        mActionMap.put(navAction, action);
        TimelineColumn column = createColumn(navAction, null, navAction.getActionDuration());
        mColumnParams.add(column);

        if(mIsLandingPresent)
        {
            column.setTimeDuration(Float.MAX_VALUE);
            mTotalTime = Float.MAX_VALUE;
        }
    }

    /**
     * Duration comes from the wait action's own computation on the delay. Unlike panoramas, it
     * stays finite after a landing.
     */
    private void onDelayActionFound(@NonNull DelayAction action)
    {
        TimelineActionFPWait navAction = new TimelineActionFPWait();
        navAction.initValues(mCharacteristics);
        navAction.setParameter(action.getDelay());
        mActionMap.put(navAction, action);
        TimelineColumn column = createColumn(navAction, null, navAction.getActionDuration());
        mColumnParams.add(column);
    }

    /**
     * Creates no column. The tilt waits for the next column, and a second tilt arriving before
     * then replaces the first.
     */
    private void onTiltActionFound(@NonNull TiltAction action)
    {
        mTiltAction = new TimelineActionFPTilt();
        mTiltAction.initValues(mCharacteristics);
        mTiltAction.setParameter(action.getVerticalAngle(), action.getVerticalSpeed());
    }

    /**
     * The first waypoint covers take-off plus the climb from TAKEOFF_HEIGHT: with take-off time 3
     * and a waypoint 10 above TAKEOFF_HEIGHT at upward speed 2, the duration is 3 + 10 / 2 = 8.
     * Later waypoints measure from the previous waypoint's position at the current altitude to
     * this one, using the waypoint speed and both vertical speeds.
     */
    private void onWayPointFound(@NonNull FlightPlanWayPoint wayPoint)
    {
        float duration;
        if(mPreviousWayPoint == null)
        {
            duration =  mTakeOffDuration + (wayPoint.getAltitude() - FlightPlanConstants.TAKEOFF_HEIGHT) / mUpwardsSpeed;
        }
        else
        {
            duration = ARTimelineGroupView.computeTimeDuration(mPreviousWayPoint.getLatLng(), mCurrentAltitude, wayPoint.getLatLng(), wayPoint.getAltitude(), wayPoint.getSpeed(), mDownwardsSpeed, mUpwardsSpeed);
        }

        TimelineColumn column = createColumn(null, wayPoint, duration);

        // Applied after createColumn, so the width, the end position and the running total already
        // include the finite duration.
        if(mIsLandingPresent)
        {
            column.setTimeDuration(Float.MAX_VALUE);
            mTotalTime = Float.MAX_VALUE;
        }

        mColumnParams.add(column);

        // Updated only after the column is built, because the duration above reads the previous
        // waypoint and altitude.
        mPreviousWayPoint = wayPoint;
        mCurrentAltitude = wayPoint.getAltitude();
    }


    @NonNull
    private TimelineColumn createColumn(@Nullable FlightPlanTimelineAction navigatorAction, @Nullable FlightPlanWayPoint wayPoint, float duration)
    {
        TimelineColumn column = new TimelineColumn();
        column.setNavigatorAction(navigatorAction);
        column.setWayPoint(wayPoint);

        column.setTimeDuration(duration);

        column.setMediaAction(mMediaAction);
        column.setTiltAction(mTiltAction);

        mTiltAction = null;

        if(mTotalTime != Float.MAX_VALUE)
        {
            mTotalTime += duration;
        }

        float width;
        if(duration == 0 || (wayPoint != null && wayPoint.getIndex() == 0))
        {
            width = mMinColumnWidth;
        }
        else
        {
            width = ARTimelineGroupView.getTimeDurationDis(1, column.getTimeDuration());
            if(width < mCurrentMinWidth)
            {
                mCurrentMinWidth = width;
            }
        }

        mColumnWidths.add(width);

        // The new column is not in the list yet, so the last entry is its predecessor: a previous
        // end of 120 plus a width of 40 gives 160, and the first column ends at its own width.
        float lastColumnX = 0f;
        if(mColumnParams.size() != 0)
        {
            lastColumnX = mColumnParams.get(mColumnParams.size()-1).getEndPosition();
        }

        column.setEndPosition(lastColumnX + width);

        return column;
    }
}
