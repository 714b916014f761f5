/*
 * Defines a road-plan action that holds one distance in metres, bounded by its parameter to 0.1
 * through 50. The constructor adds the distance value before the matching parameter so both sit at
 * index 0, and it loads the default from shared preferences under the class name. Saving writes
 * the parameter value back under that key for the next instance.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionNumericParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class TimelineActionRPStraight extends TimelineActionRoadPlan {

    private static final float MIN_VALUE = 0.1f;
    private static final float MAX_VALUE = 50f;

    /**
     * Shared by all instances and replaced on every construction with the stored preference, or
     * kept at its current value when none exists, so the first instance without saved data gets 1
     * metre.
     */
    private static float DEFAULT_VALUE = 1f;

    public TimelineActionRPStraight() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001003));
        this.setDefaultValues();
        this.setParameters();
    }

    private void setParameters() {
        ARTimelineActionNumericParameter distance = new ARTimelineActionNumericParameter();
        distance.setMaxValue(MAX_VALUE);
        distance.setMinValue(MIN_VALUE);
        distance.setName(ARApplication.getAppContext().getString(R.string.RO005000));
        distance.setUnit(ARApplication.getAppContext().getResources().getString(R.string.UT050002));
        this.getParameterList().add(distance);
    }

    private void setDefaultValues() {
        DEFAULT_VALUE = this.getPreferences().getFloat(this.getClass().getName(), DEFAULT_VALUE);
        TimelineActionValueFloat actionDistanceValue = new TimelineActionValueFloat();
        actionDistanceValue.setValue(DEFAULT_VALUE);
        // The value carries the literal unit "m" while the parameter's displayed unit comes from a
        // string resource.
        actionDistanceValue.setUnit("m");
        this.getValues().add(actionDistanceValue);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        TimelineActionValue<?> tavd = this.parameterList.get(0).getActionValue();
        // A non-Float value fails the cast with ClassCastException; commit writes synchronously.
        edit.putFloat(this.getClass().getName(), (Float) tavd.getValue() );
        edit.commit();
    }

    @Override
    public int getMainColor() {
        return Color.rgb( 255, 0, 48);
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb(255, 0, 48));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.icon_straight;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_straight;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // The clone is rebuilt from the stored default rather than copying this instance's
        // distance.
        return new TimelineActionRPStraight();
    }
}
