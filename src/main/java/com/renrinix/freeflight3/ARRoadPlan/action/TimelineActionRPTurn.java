/*
 * Defines a road-plan turn action with two float values, an angle in degrees and a radius in
 * metres, plus two matching parameters in the same order. Defaults load from shared preferences
 * under the class name with suffix "0" for the angle and "1" for the radius. Saving reads
 * parameters 0 and 1 and writes them back under those keys, so the indexes in setParameters,
 * setDefaultValues and saveParametersInActionAsDefault must stay aligned.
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

public class TimelineActionRPTurn extends TimelineActionRoadPlan {

    /**
     * The angle range spans ten full turns either way (3600 / 360 = 10), so it includes negative
     * angles.
     */
    private static final float MIN_VALUE_ANGLE = -3600f;
    private static final float MAX_VALUE_ANGLE = 3600f;

    private static final float MIN_VALUE_RADIUS = 0f;
    private static final float MAX_VALUE_RADIUS = 30.0f;

    /**
     * Both defaults are static and rewritten on each construction from their own preference key;
     * with nothing stored a new turn starts at 90 degrees and radius 0.
     */
    private static float DEFAULT_VALUE_ANGLE = 90f;
    private static float DEFAULT_VALUE_RADIUS = 0f;

    public TimelineActionRPTurn() {
        super.init();
        setName(ARApplication.getAppContext().getString(R.string.RO001001));
        this.setDefaultValues();
        this.setParameters();
    }

    private void setParameters() {
        ARTimelineActionNumericParameter angle = new ARTimelineActionNumericParameter();
        angle.setPositive(false);
        angle.setMinValue(MIN_VALUE_ANGLE);
        angle.setMaxValue(MAX_VALUE_ANGLE);
        angle.setName(ARApplication.getAppContext().getResources().getString(R.string.RO006000));
        angle.setUnit(ARApplication.getAppContext().getResources().getString(R.string.UT050000));

        ARTimelineActionNumericParameter radius = new ARTimelineActionNumericParameter();
        radius.setMinValue(MIN_VALUE_RADIUS);
        radius.setMaxValue(MAX_VALUE_RADIUS);
        radius.setName(ARApplication.getAppContext().getResources().getString(R.string.RO006001));
        radius.setUnit(ARApplication.getAppContext().getResources().getString(R.string.UT050002));

        // Added after both are configured, angle first, so index 0 is the angle and index 1 the
        // radius, matching the order of the values.
        this.getParameterList().add(angle);
        this.getParameterList().add(radius);
    }

    private void setDefaultValues() {
        DEFAULT_VALUE_ANGLE = this.getPreferences().getFloat(this.getClass().getName() + "0", DEFAULT_VALUE_ANGLE);
        DEFAULT_VALUE_RADIUS = this.getPreferences().getFloat(this.getClass().getName() + "1", DEFAULT_VALUE_RADIUS);
        TimelineActionValueFloat angle = new TimelineActionValueFloat();
        angle.setValue(DEFAULT_VALUE_ANGLE);
        angle.setUnit("°"); // degres
        TimelineActionValueFloat radius = new TimelineActionValueFloat();
        radius.setValue(DEFAULT_VALUE_RADIUS);
        radius.setUnit("m");
        this.getValues().add(angle);
        this.getValues().add(radius);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        TimelineActionValue<?> angle = this.parameterList.get(0).getActionValue();
        TimelineActionValue<?> radius = this.parameterList.get(1).getActionValue();
        // The suffixes must match those read in setDefaultValues; a non-Float value fails the cast
        // with ClassCastException, and commit writes both keys in one synchronous write.
        edit.putFloat(this.getClass().getName() + "0", (Float) angle.getValue() );
        edit.putFloat(this.getClass().getName() + "1", (Float) radius.getValue() );
        edit.commit();
    }

    @Override
    public int getMainColor() {
        return Color.rgb( 57, 174, 224 );
    }

    @Override
    public int getMainColorHighlighted() {
        return ApplicationTheme.getLighterColor(Color.rgb( 57, 174, 224 ));
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.icon_turn;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.btn_turn;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // Returns a new turn built from the stored defaults rather than from this instance's angle
        // and radius.
        return new TimelineActionRPTurn();
    }
}
