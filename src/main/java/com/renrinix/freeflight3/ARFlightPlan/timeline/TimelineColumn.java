package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionType;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of the timeline: holds at most one action per section plus the way point of the step,
 * with the end position and duration used to lay it out.
 */
public class TimelineColumn
{
    /** constant that indicate the column contain a media actions (photo, video) */
    public static final int MEDIA_SECTION = 0;
    /** constant that indicate the column contain a navigation action (takeoff, rotate, wait, landing) */
    public static final int NAVIGATOR_SECTION = 1;
    /** constant that indicate the column contain a tilt action */
    public static final int TILT_SECTION = 2;

    /** constant that indicate the duration is unknown */
    public static final float DURATION_UNKNOWN = -1f;
    /** constant that indicate the duration is considered infinite */
    public static final float DURATION_INFINITE = Float.MAX_VALUE;

    @Nullable
    private FlightPlanTimelineAction mMediaAction;

    @Nullable
    private FlightPlanTimelineAction mNavigatorAction;

    @Nullable
    private FlightPlanWayPoint mWayPoint;

    @Nullable
    private FlightPlanTimelineAction mTiltAction;

    /** column end position used to draw timeline steps */
    private float mEndPosition;

    /** column duration  */
    private float mTimeDuration;

    /**
     * Get the end position in the timeline that will be used to place the step.
     *
     * @return the end position in the timeline
     */
    public float getEndPosition()
    {
        return mEndPosition;
    }

    /**
     * Set the column end position that will be used to place the step.
     *
     * @param endPosition the column end position
     */
    public void setEndPosition(float endPosition)
    {
        mEndPosition = endPosition;
    }

    /**
     * Get the step duration that will be used to calc the timeline step size.
     *
     * @return the step duration in second
     */
    public float getTimeDuration()
    {
        return mTimeDuration;
    }

    /**
     * Set the column duration.
     *
     * @param timeDuration the timeline step duration in second
     */
    public void setTimeDuration(float timeDuration)
    {
        mTimeDuration = timeDuration;
    }

    @Nullable
    public FlightPlanTimelineAction getMediaAction()
    {
        return mMediaAction;
    }

    public void setMediaAction(@Nullable FlightPlanTimelineAction mediaAction)
    {
        mMediaAction = mediaAction;
    }

    @Nullable
    public FlightPlanTimelineAction getNavigatorAction()
    {
        return mNavigatorAction;
    }

    public void setNavigatorAction(@Nullable FlightPlanTimelineAction navigatorAction)
    {
        mNavigatorAction = navigatorAction;
    }

    @Nullable
    public FlightPlanWayPoint getWayPoint()
    {
        return mWayPoint;
    }

    public void setWayPoint(@Nullable FlightPlanWayPoint wayPoint)
    {
        mWayPoint = wayPoint;
    }

    @Nullable
    public FlightPlanTimelineAction getTiltAction()
    {
        return mTiltAction;
    }

    public void setTiltAction(@Nullable FlightPlanTimelineAction tiltAction)
    {
        mTiltAction = tiltAction;
    }

    @Nullable
    public List<FlightPlanTimelineAction> getAttachedActions()
    {
        // Null, not an empty list, when the column has no action at all.
        List<FlightPlanTimelineAction> retVal = null;

        if (mMediaAction != null || mNavigatorAction != null || mTiltAction != null) {
            // The order is always media, then navigator, then tilt, whatever order they were set
            // in.
            retVal = new ArrayList<>();

            if (mMediaAction != null) {
                retVal.add(mMediaAction);
            }
            if (mNavigatorAction != null) {
                retVal.add(mNavigatorAction);
            }
            if (mTiltAction != null) {
                retVal.add(mTiltAction);
            }
        }

        return retVal;
    }

    /**
     * Get the column action for the specific column section.
     *
     * @param section the timeline column section
     * @return the corresponding column action at the section
     */
    @Nullable
    public FlightPlanTimelineAction getActionForSection(int section)
    {
        FlightPlanTimelineAction retVal;

        switch (section) {
            case MEDIA_SECTION:
                retVal = mMediaAction;
                break;
            case NAVIGATOR_SECTION:
                retVal = mNavigatorAction;
                break;
            case TILT_SECTION:
                retVal = mTiltAction;
                break;
            // Any other number, including the -1 from getActionSection, gives null.
            default:
                retVal = null;
                break;
        }

        return retVal;
    }

    /**
     * Get the column section of the given action.
     *
     * @param action the action to analyse
     * @return the corresponding section
     */
    public static int getActionSection(@NonNull FlightPlanTimelineAction action)
    {
        return getActionSection(TimelineActionType.getActionType(action));
    }

    /**
     * Get the column section from the given action type.
     *
     * @param type the action type
     * @return the corresponding column section
     */
    public static int getActionSection(TimelineActionType type)
    {
        int section;

        switch (type) {

            case ACTION_PHOTO:
            case ACTION_RECORD:
                section = MEDIA_SECTION;
                break;

            case ACTION_ROTATE:
            case ACTION_WAIT:
            case ACTION_LANDING:
            case ACTION_TAKEOFF:
                section = NAVIGATOR_SECTION;
                break;

            case ACTION_TILT:
                section = TILT_SECTION;
                break;

            default:
                // -1 marks a type that belongs to no section.
                section = -1;
                break;
        }

        return section;
    }
}
