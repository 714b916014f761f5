/*
 * Links each kind of flight plan action to its class in both directions. Each constant stores the
 * action class it stands for, and ACTION_UNKNOWN stores null. getActionType finds the constant for
 * a given action object with instanceof checks.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

public enum TimelineActionType {
    /**
     * getActionClass returns null for this constant, so callers that create an instance from the
     * class must handle it.
     */
    ACTION_UNKNOWN(null),
    ACTION_PHOTO(TimelineActionFPTakePicture.class),
    ACTION_RECORD(TimelineActionFPRecord.class),
    ACTION_TAKEOFF(TimelineActionFPTakeOff.class),
    ACTION_LANDING(TimelineActionFPLanding.class),
    ACTION_ROTATE(TimelineActionFPRotate.class),
    ACTION_WAIT(TimelineActionFPWait.class),
    ACTION_TILT(TimelineActionFPTilt.class);

    private Class <? extends FlightPlanTimelineAction> actionClass;
    public Class <? extends FlightPlanTimelineAction> getActionClass() {
        return actionClass;
    }

    TimelineActionType(Class<? extends FlightPlanTimelineAction> pActionClass) {
        actionClass = pActionClass;
    }

    /**
     * The first matching check wins, so a subclass of any listed class maps to that class's
     * constant. A null argument, or an action of an unlisted class, maps to ACTION_UNKNOWN.
     */
    public static TimelineActionType getActionType(FlightPlanTimelineAction pActionItem) {
        TimelineActionType actionType = ACTION_UNKNOWN;

        if (pActionItem == null) {
            actionType = ACTION_UNKNOWN;
        } else if (pActionItem instanceof TimelineActionFPRotate) {
            actionType = ACTION_ROTATE;
        } else if (pActionItem instanceof TimelineActionFPTakePicture) {
            actionType = ACTION_PHOTO;
        } else if (pActionItem instanceof TimelineActionFPRecord) {
            actionType = ACTION_RECORD;
        } else if (pActionItem instanceof TimelineActionFPWait) {
            actionType = ACTION_WAIT;
        } else if (pActionItem instanceof TimelineActionFPTilt) {
            actionType = ACTION_TILT;
        } else if (pActionItem instanceof TimelineActionFPLanding) {
            actionType = ACTION_LANDING;
        } else if (pActionItem instanceof TimelineActionFPTakeOff) {
            actionType = ACTION_TAKEOFF;
        } else {
            actionType = ACTION_UNKNOWN;
        }
        return  actionType;
    }

}
