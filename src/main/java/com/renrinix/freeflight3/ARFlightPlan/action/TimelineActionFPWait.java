/*
 * Builds the wait action, which holds one duration value. The constructor takes the duration from
 * preferences, falling back to 10, and limits it to the 1 to 600 range. It then adds one numeric
 * parameter bounded to the same range. saveParametersInActionAsDefault stores the edited duration
 * for later constructions. getActionDuration reports the stored duration as a non-negative number.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionNumericParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.utils.ARLimitUtils;

/**
 * Define the functionalities of the "Wait" action
 */
public class TimelineActionFPWait extends FlightPlanTimelineAction {

    private static final String FLIGHTPLAN_WAIT_DURATION_KEY = "FLIGHTPLAN_WAIT_DURATION_KEY";

    /**
     * One range is used both to limit the default read from preferences and to bound the editable
     * parameter.
     */
    private static final float DEFAULT_DURATION = 10;
    private static final float MIN_WAIT_DURATION = 1;
    private static final float MAX_WAIT_DURATION = 600;

    public TimelineActionFPWait() {
        super();

        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005008).toUpperCase());
        setDefaultValues();
        setParameters();
    }

    /**
     * Writes the duration directly, without applying the 1 to 600 limits.
     */
    public void setParameter(float pDelay) {
        TimelineActionValueFloat actionValueDelay = (TimelineActionValueFloat) getValues().get(0);
        actionValueDelay.setValue(pDelay);
    }

    private void setDefaultValues() {
        Context context = ARApplication.getAppContext();
        TimelineActionValueFloat durationValue = new TimelineActionValueFloat();

        SharedPreferences preferences = getPreferences();
        float defaultDuration = preferences.getFloat(FLIGHTPLAN_WAIT_DURATION_KEY, DEFAULT_DURATION);
        // The stored value is limited because saveParametersInActionAsDefault saves the edited
        // duration without checking it.
        defaultDuration = ARLimitUtils.getLimitedValue(defaultDuration, MIN_WAIT_DURATION, MAX_WAIT_DURATION);

        durationValue.setValue(defaultDuration);
        // The value and the parameter use the same unit string, and getValuesString appends that
        // unit too.
        durationValue.setUnit(context.getResources().getString(R.string.UT050004));
        getValues().add(durationValue);
    }

    private void setParameters() {
        Context context = ARApplication.getAppContext();
        ARTimelineActionNumericParameter waitDurationParam = new ARTimelineActionNumericParameter();
        waitDurationParam.setPositive(true);
        waitDurationParam.setMinValue(MIN_WAIT_DURATION);
        waitDurationParam.setMaxValue(MAX_WAIT_DURATION);
        waitDurationParam.setName(context.getResources().getString(R.string.FL005013));
        waitDurationParam.setUnit(context.getResources().getString(R.string.UT050004));

        getParameterList().add(waitDurationParam);
    }

    @Override
    public String getValuesString() {
        @SuppressWarnings("unchecked")
        TimelineActionValue<Float> waitValue = (TimelineActionValue<Float>) getValues().get(0);
        // Unboxing throws if the stored value is null.
        float waitDuration = waitValue.getValue();

        return getFloatValueString(waitDuration) + ARApplication.getAppContext().getString(R.string.UT050004);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = getPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        // Saves the parameter's current value, which the next constructed wait action reads as its
        // default.
        editor.putFloat(FLIGHTPLAN_WAIT_DURATION_KEY, (Float) parameterList.get(0).getActionValue().getValue());
        editor.apply();
    }

    @Override
    public int getMainColor() {
        return Color.rgb(116, 116, 116);
    }

    @Override
    public int getMainColorHighlighted() {
        return Color.rgb(145, 145, 145);
    }


    @Override
    public int getDefaultIconImage() {
        return R.drawable.common_icn_wait;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.common_icn_wait;
    }

    @Override
    public ARTheme getDefaultButtonTheme(){
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        TimelineActionFPWait action = new TimelineActionFPWait();
        // The new instance first loads defaults from preferences; this line overwrites its
        // duration with this action's duration.
        TimelineActionValueFloat durationValue = (TimelineActionValueFloat) action.getValues().get(0);
        durationValue.setValue((Float) getValues().get(0).getValue());
        return action;
    }

    @Override
    public float getActionDuration() {
        float duration = (float) getValues().get(0).getValue();
        // Returns the magnitude, so a stored -5 gives a duration of 5.
        return Math.abs(duration);
    }
}
