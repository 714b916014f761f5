/*
 * Builds flight plan actions from three kinds of input: a JSON type string, a MAVLink command
 * enum, or a timeline action from the editor. The string and enum routes return actions with
 * default values, or null when nothing matches. The timeline route copies parameters out of the
 * timeline action's value list. For that route, the isStartMedia flag decides whether a picture or
 * video timeline action becomes the start or the stop action.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPLanding;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRecord;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRotate;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakeOff;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakePicture;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTilt;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.ARMavlinkCommandEnum;
import com.renrinix.freeflight3.ARFlightPlan.timeline.PictureFormat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;

public class FlightPlanActionFactory
{
    /*
     * Members
     */

    private static final String TAG = "FlightPlanActionFactory";


    /*
     * Factory methods
     */

    @Nullable
    public static FlightPlanAction createAction(@NonNull String type)
    {
        // TextUtils.isEmpty is true for null as well as "", so both skip the matching and fall
        // through to the log line and a null return.
        if (!TextUtils.isEmpty(type))
        {
            // todo verify all the types that need to be supported
            if (type.equals(DelayAction.TYPE))
            {
                // Each branch returns an action with default fields, so for DelayAction the delay
                // is 0 until it is initialized.
                return new DelayAction();
            }
            else if (type.equals("ImageStartCapture"))
            {
                return new StartImageCaptureAction();
            }
            else if (type.equals("ImageStopCapture"))
            {
                return new StopImageCaptureAction();
            }
            else if (type.equals(LandingAction.TYPE))
            {
                return new LandingAction();
            }
            else if (type.equals("Panorama"))
            {
                return new PanoramaAction();
            }
            else if (type.equals("Tilt"))
            {
                return new TiltAction();
            }
            else if (type.equals("TakeOff"))
            {
                return new TakeOffAction();
            }
            else if (type.equals("VideoStartCapture"))
            {
                return new StartVideoCaptureAction();
            }
            else if (type.equals("VideoStopCapture"))
            {
                return new StopVideoCaptureAction();
            }
        }

        // Reached for an empty type and for any unknown type string, so callers must handle the
        // null result.
        Log.e(TAG, "no action found for type : " + type);
        return null;
    }

    @Nullable
    public static FlightPlanAction createAction(@NonNull ARMavlinkCommandEnum commandEnum)
    {
        FlightPlanAction action = null;

        // A null commandEnum throws NullPointerException here, since a Java switch on an enum
        // dereferences it.
        switch (commandEnum)
        {
            case MAV_CMD_VIDEO_START_CAPTURE:
            {
                action = new StartVideoCaptureAction();
                break;
            }
            case MAV_CMD_VIDEO_STOP_CAPTURE:
            {
                action = new StopVideoCaptureAction();
                break;
            }
            case MAV_CMD_IMAGE_START_CAPTURE:
            {
                action = new StartImageCaptureAction();
                break;
            }
            case MAV_CMD_IMAGE_STOP_CAPTURE:
            {
                action = new StopImageCaptureAction();
                break;
            }
            case MAV_CMD_CONDITION_DELAY:
            {
                // The delay stays 0 until initWithMissionItem copies it from the mission item's
                // first parameter.
                action = new DelayAction();
                // warning : param will need to be initialized !!!
                break;
            }
            case MAV_CMD_NAV_TAKEOFF:
            {
                action = new TakeOffAction();
                break;
            }
            case MAV_CMD_NAV_LAND:
            {
                action = new LandingAction();
                break;
            }
            case MAV_CMD_PANORAMA_CREATE:
            {
                // cannot tell a panorama from a tilt action here, so no action is created
                Log.d(TAG, "Panorama or Tilt action ???");
                // Leaves action null, so this command yields the same null result as the default
                // case.
                break;
            }
            default:
            {
                Log.e(TAG, "no action found for this ARMavlinkCommandEnum : " + commandEnum);
                break;
            }
        }

        return action;
    }

    @NonNull
    public static FlightPlanAction createAction(@NonNull FlightPlanTimelineAction timeLineAction)
    {
        // Defaults to the start variant, so picture and record timeline actions become
        // start-capture actions.
        return createAction(timeLineAction, true);
    }

    @NonNull
    public static FlightPlanAction createAction(@NonNull FlightPlanTimelineAction timeLineAction, boolean isStartMedia)
    {
        FlightPlanAction action;
        // Each timeline subclass is checked in turn, and any type not listed falls to the final
        // else and becomes a delay.
        if (timeLineAction instanceof TimelineActionFPTakePicture)
        {
            if (isStartMedia) {
                // Value 0 must hold a Float interval and value 1 a format name String. A wrong
                // type throws ClassCastException, and a list with fewer than two values throws
                // IndexOutOfBoundsException.
                float intervalTime = (Float) ((TimelineActionValue) timeLineAction.getValues().get(0)).getValue();
                PictureFormat pictureFormat = PictureFormat.getFormat((String) ((TimelineActionValue) timeLineAction.getValues().get(1)).getValue());
                // The chosen PictureFormat gives the resolution float passed with the interval
                // into the start-capture action.
                float resolution = pictureFormat.getResolution();
                action = new StartImageCaptureAction(intervalTime, resolution);
            } else {
                action = new StopImageCaptureAction();
            }
        }
        else if (timeLineAction instanceof TimelineActionFPRecord)
        {
            action = (isStartMedia) ? new StartVideoCaptureAction() : new StopVideoCaptureAction();
        }
        else if (timeLineAction instanceof TimelineActionFPLanding)
        {
            action = new LandingAction();
        }
        else if (timeLineAction instanceof TimelineActionFPTakeOff)
        {
            action = new TakeOffAction();
        }
        else if (timeLineAction instanceof TimelineActionFPRotate)
        {
            // For rotate and tilt, value 0 is read as the degrees and value 1 as the speed, both
            // as Float.
            float degrees = (Float) ((TimelineActionValue) timeLineAction.getValues().get(0)).getValue();
            float speed = (Float) ((TimelineActionValue) timeLineAction.getValues().get(1)).getValue();
            action = new PanoramaAction(degrees, speed);
        }
        else if (timeLineAction instanceof TimelineActionFPTilt)
        {
            float degrees = (Float) ((TimelineActionValue) timeLineAction.getValues().get(0)).getValue();
            float speed = (Float) ((TimelineActionValue) timeLineAction.getValues().get(1)).getValue();
            action = new TiltAction(degrees, speed);
        }
        else
        {
            // any other timeline action is treated as a delay
            float delay = (Float) ((TimelineActionValue) timeLineAction.getValues().get(0)).getValue();
            action = new DelayAction(delay);
        }

        return action;
    }
}
