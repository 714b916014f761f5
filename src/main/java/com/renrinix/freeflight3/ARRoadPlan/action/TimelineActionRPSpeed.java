/*
 * Defines a road-plan action carrying one speed value in metres per second, limited by its
 * parameter to 0.3 through 2.0. Construction fills the value list and then the parameter list, so
 * index 0 of each refers to the speed. The default comes from shared preferences keyed by the
 * class name, and saving writes the parameter's current value back under the same key.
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

public class TimelineActionRPSpeed extends TimelineActionRoadPlan {

    private static final float MIN_VALUE = 0.3f;
    private static final float MAX_VALUE = 2.0f;

    /**
     * Overwritten on each construction from preferences; with nothing stored it stays 1f, and
     * after a save of 1.5 the next instance starts at 1.5.
     */
    private static float DEFAULT_VALUE = 1f;

    public TimelineActionRPSpeed() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001000));
        this.setDefaultValues();
        this.setParameters();
    }

    private void setParameters() {
        ARTimelineActionNumericParameter distance = new ARTimelineActionNumericParameter();
        distance.setMinValue(MIN_VALUE);
        distance.setMaxValue(MAX_VALUE);
        distance.setName(ARApplication.getAppContext().getString(R.string.RO004000));
        distance.setUnit(ARApplication.getAppContext().getResources().getString(R.string.UT050003));
        this.getParameterList().add(distance);
    }

    private void setDefaultValues() {
        DEFAULT_VALUE = this.getPreferences().getFloat(this.getClass().getName(), DEFAULT_VALUE);
        TimelineActionValueFloat speed = new TimelineActionValueFloat();
        speed.setValue(DEFAULT_VALUE);
        speed.setUnit("m/s");
        this.getValues().add(speed);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        TimelineActionValue<?> tavd = this.parameterList.get(0).getActionValue();
        // Casting to Float throws ClassCastException for any other value type; the stored float is
        // what setDefaultValues reads on the next construction.
        edit.putFloat(this.getClass().getName(), (Float) tavd.getValue() );
        edit.commit();
    }

    @Override
    public int getMainColor() {
        return Color.rgb( 1, 168, 115);
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb(1, 168, 115));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.icon_speed;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_speed;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // Returns a fresh instance built from the stored default, not from this instance's current
        // value.
        return new TimelineActionRPSpeed();
    }
}
