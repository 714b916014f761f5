/*
 * Timeline action for landing with no parameters. It sets its own uppercased name, colors and icon
 * images, and it saves nothing as defaults.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.flightplan.R;

/**
 * This class represent an TimelineAction Landing
 */

public class TimelineActionFPLanding extends FlightPlanTimelineAction {

    /*
     * constructor
     */

    public TimelineActionFPLanding() {
        super();
        // Reapplies the base themes and images; the overridden getters below supply this action's
        // colors and icons.
        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005015).toUpperCase());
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
        return ARApplication.getAppContext().getString(R.string.FL005015);
    }

    @Override
    public int getMainColor() {
        return Color.rgb(14, 114, 85);
    }

    @Override
    public int getMainColorHighlighted() {
        // The highlighted color raises each channel of the main color, e.g. 114 to 143.
        return Color.rgb(18, 143, 107);
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_landing;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_landing;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }


}
