/*
 * Defines a road-plan action holding one duration in seconds, limited by its parameter to 0
 * through 120. The constructor adds the value and then the matching parameter at index 0, taking
 * the default from shared preferences keyed by the class name. Saving stores the parameter's
 * current value under that key so the next instance starts from it.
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

public class TimelineActionRPWait extends TimelineActionRoadPlan {

    private static final float MIN_VALUE = 0f;
    /**
     * 2 * 60 gives 120, two minutes in the seconds unit used by the value.
     */
    private static final float MAX_VALUE = 2 * 60f;

    /**
     * Rewritten on each construction from preferences, keeping its current value when none is
     * stored; it starts at 1 second.
     */
    private static float DEFAULT_VALUE = 1f;

    public TimelineActionRPWait() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001002));
        this.setDefaultValues();
        this.setParameters();
    }

    private void setParameters() {
        ARTimelineActionNumericParameter time = new ARTimelineActionNumericParameter();
        time.setMinValue(MIN_VALUE);
        time.setMaxValue(MAX_VALUE);
        time.setName(ARApplication.getAppContext().getString(R.string.RO007000));
        time.setUnit(ARApplication.getAppContext().getResources().getString(R.string.UT050004));
        this.getParameterList().add(time);
    }

    private void setDefaultValues() {
        DEFAULT_VALUE = this.getPreferences().getFloat(this.getClass().getName(), DEFAULT_VALUE);
        TimelineActionValueFloat activationDuration = new TimelineActionValueFloat();
        activationDuration.setValue(DEFAULT_VALUE);
        activationDuration.setUnit("s");
        this.getValues().add(activationDuration);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        TimelineActionValue<?> tavd = this.parameterList.get(0).getActionValue();
        // A value that is not a Float fails the cast with ClassCastException, and a null value
        // fails unboxing with NullPointerException.
        edit.putFloat(this.getClass().getName(), (Float) tavd.getValue() );
        edit.commit();
    }

    @Override
    public int getMainColor() {
        // Equal channels give a neutral gray, and the highlighted color is derived from the same
        // value.
        return Color.rgb( 139,139,139 );
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb( 139,139,139 ));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.icon_wait;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_wait;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // Returns a new instance from the stored default, not a copy of this one's duration.
        return new TimelineActionRPWait();
    }
}
