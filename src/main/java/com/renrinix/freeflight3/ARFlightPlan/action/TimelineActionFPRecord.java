/*
 * Timeline action for video recording that holds no editable values. Its label is fixed text, its
 * color is a single red resource, and every record action counts as equal to any other.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.flightplan.R;

/**
 * This class represent an TimelineAction
 */

public class TimelineActionFPRecord extends FlightPlanTimelineAction {

    /*
     * constructor
     */

    public TimelineActionFPRecord() {
        super();
        // Reapplies the base themes and images using the red color and the video icons overridden
        // below.
        super.init();

        setName(ARApplication.getAppContext().getString(R.string.FL005011).toUpperCase());
    }


    /*
     * Extend
     */
    @Override
    public void saveParametersInActionAsDefault() {
        // - No need to save values for video recording
    }

    @Override
    public String getValuesString() {
        String postfix = ARApplication.getAppContext().getResources().getString(R.string.FL005006);
        // The label is always 30 followed by the postfix string; no value is read.
        return "30 " + postfix;
    }

    @Override
    public int getMainColor() {
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_red);
    }

    @Override
    public int getMainColorHighlighted() {
        // Normal and highlighted use the same color, so highlighting changes only the foreground
        // and text colors of the base theme.
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_red);
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_video;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_video_button;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public boolean isActionEqual(final FlightPlanTimelineAction otherFPAction) {
        // Matches any other record action, since none carries values to compare; null or another
        // action type gives false.
        return otherFPAction != null && otherFPAction instanceof TimelineActionFPRecord;
    }
}
