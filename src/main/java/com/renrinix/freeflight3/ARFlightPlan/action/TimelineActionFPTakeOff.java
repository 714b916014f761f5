/*
 * Timeline action for takeoff with no parameters. It sets its own uppercased name, colors and icon
 * images, and it saves nothing as defaults.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.flightplan.R;

/**
 * This class represent an TimelineAction takeoff
 */

public class TimelineActionFPTakeOff extends FlightPlanTimelineAction {

    /*
     * constructor
     */

    public TimelineActionFPTakeOff() {
        super();
        // Reapplies the base themes and images; the overridden getters below supply this action's
        // colors and icons.
        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005014).toUpperCase());

    }

    /*
     * Extend
     */
    @Override
    public void saveParametersInActionAsDefault() {

    }

    @Override
    public String getValuesString() {
        // The timeline label uses the same string as the name, but not uppercased.
        return ARApplication.getAppContext().getString(R.string.FL005014);
    }

    @Override
    public int getMainColor() {
        return Color.rgb(50,72,116);
    }
    @Override
    public int getMainColorHighlighted() {
        // The highlighted color raises each channel of the main color: 50 to 63, 72 to 91 and 116
        // to 146.
        return Color.rgb(63,91,146);
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_take_off;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_take_off;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

}
