/*
 * Defines a road-plan action with no values or parameters: it only sets a name, colors and images
 * on top of the base initialization.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class TimelineActionRPTakePicture extends TimelineActionRoadPlan {

    public TimelineActionRPTakePicture() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001008));
    }

    /**
     * Writes nothing to preferences, which matches the action having no parameter to store.
     */
    @Override
    public void saveParametersInActionAsDefault() {

    }

    @Override
    public int getMainColor() {
        return Color.rgb( 255, 180, 39);
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb( 255, 180, 39));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.roadplan_icon_photo;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_photo;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // A new instance carries the same name, themes and images, since this class adds no state
        // beyond them.
        return new TimelineActionRPTakePicture();
    }
}
