/*
 * Defines a road-plan timeline action with one on/off setting whose default is kept in shared
 * preferences under this class's name. The constructor applies the base themes and images and sets
 * the display name. It then adds one boolean value and a matching boolean parameter, both at index
 * 0. Saving reads that parameter back and stores it, so later instances start from it, while fixed
 * colors and drawables give the action its look.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionBooleanParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueBoolean;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class TimelineActionRPRecord extends TimelineActionRoadPlan {

    /**
     * Static and non-final: each construction overwrites it with the stored preference and falls
     * back to the value it already holds, so it stays true until something is saved.
     */
    private static boolean DEFAULT_VALUE = true;

    public TimelineActionRPRecord() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001009));
        this.setDefaultValues();
        this.setParameters();
    }

    private void setParameters() {
        ARTimelineActionBooleanParameter record = new ARTimelineActionBooleanParameter();
        record.setName(ARApplication.getAppContext().getString(R.string.RO008000));
        this.getParameterList().add(record);
    }

    private void setDefaultValues() {
        DEFAULT_VALUE = this.getPreferences().getBoolean(this.getClass().getName(), DEFAULT_VALUE);
        TimelineActionValueBoolean activationDuration = new TimelineActionValueBoolean();
        activationDuration.setValue(DEFAULT_VALUE);
        activationDuration.setUnit("");
        this.getValues().add(activationDuration);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        TimelineActionValue<?> tavd = this.parameterList.get(0).getActionValue();
        // The cast throws ClassCastException if the parameter value is not a Boolean, and unboxing
        // a null value throws NullPointerException; commit writes synchronously before returning.
        edit.putBoolean(this.getClass().getName(), (Boolean) tavd.getValue());
        edit.commit();
    }

    @Override
    public int getMainColor() {
        return Color.rgb(239, 59, 114);
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb(239, 59, 114));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.roadplan_icon_video;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_video;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        return new TimelineActionRPRecord();
    }
}
