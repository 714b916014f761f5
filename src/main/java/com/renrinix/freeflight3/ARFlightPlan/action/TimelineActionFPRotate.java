/*
 * Timeline action that rotates by an angle at an angular speed. Both are held as two float values
 * and two numeric parameters, at index 0 and index 1. initValues must be called with the product's
 * characteristics before the values are read, set, cloned or timed: it loads the speed bounds,
 * fills the values from saved preferences and sets the parameter ranges.
 * saveParametersInActionAsDefault writes the current parameter values back under the same
 * preference keys, so later rotate actions start from them.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionNumericParameter;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.utils.ARLimitUtils;

import java.util.ArrayList;

/**
 * This class represent an TimelineAction rotate
 */

public class TimelineActionFPRotate extends FlightPlanTimelineAction {

    /*
     * static fields
     */
    private final static String FLIGHTPLAN_ROTATE_ANGLE_KEY = "FLIGHTPLAN_ROTATE_ANGLE_KEY";
    /**
     * Read by setDefaultValues and written by saveParametersInActionAsDefault; renaming either key
     * loses the saved defaults.
     */
    private final static String FLIGHTPLAN_ROTATE_ANGLE_SPEED_KEY = "FLIGHTPLAN_ROTATE_ANGLE_SPEED_KEY";

    /**
     * Indices into both the value list and the parameter list. The angle must come first, because
     * both setup methods append in that order.
     */
    private final static int ANGLE_INDEX = 0;
    private final static int ANGULAR_SPEED_INDEX = 1;

    /**
     * The angle range allows negative turns and up to ten full turns either way; 360 is used when
     * no angle has been saved.
     */
    private final static float MIN_ANGLE = -3600.0F;
    private final static float MAX_ANGLE = 3600.0F;
    private final static float DEFAULT_ANGLE = 360.0F;

    /*
     * private field
     */

    private ProductCharacteristics mProductCharacteristics;
    /**
     * Filled from the product in initDefaultValues; they stay 0 until initValues runs.
     */
    private float mMinAngularSpeed;
    private float mMaxAngularSpeed;
    private float mDefaultAngularSpeed;

    /*
     * constructor
     */

    public TimelineActionFPRotate() {
        super();
        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005009).toUpperCase());

    }

    @Override
    public void initValues(@NonNull final ProductCharacteristics productCharacteristics) {
        // Kept so that getClone can initialize its copy for the same product.
        mProductCharacteristics = productCharacteristics;

        // Must come before the next two calls, which read the speed bounds and the default speed
        // it fills.
        initDefaultValues();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005009).toUpperCase());


        // Values are set before parameters. Both steps only append missing entries, so a second
        // initValues keeps the current angle but reloads the speed from preferences and refreshes
        // its bounds.
        setDefaultValues();
        setParameters();
    }

    /**
     * Writes both values directly, without the ARLimitUtils step used in setDefaultValues. It
     * needs initValues to have created the two entries, or the list lookup throws.
     */
    public void setParameter(final float angle, final float speed) {
        ((TimelineActionValueFloat) getValues().get(ANGLE_INDEX)).setValue(angle);
        ((TimelineActionValueFloat) getValues().get(ANGULAR_SPEED_INDEX)).setValue(speed);
    }


    private void initDefaultValues() {
        mDefaultAngularSpeed = mProductCharacteristics.getDefaultRotationSpeed();
        mMinAngularSpeed = mProductCharacteristics.getMinRotationSpeed();
        mMaxAngularSpeed = mProductCharacteristics.getMaxRotationSpeed();

    }

    private void setDefaultValues () {
        Context context = ARApplication.getAppContext();

        ArrayList<TimelineActionValue<?>> values = this.getValues();

        // The angle value is created only when the list is empty, from the saved angle or 360,
        // passed through ARLimitUtils with the angle bounds.
        if(values.isEmpty()) {
            final float value = getPreferences().getFloat(FLIGHTPLAN_ROTATE_ANGLE_KEY, DEFAULT_ANGLE);
            final float limitedValue = ARLimitUtils.getLimitedValue(value, MIN_ANGLE, MAX_ANGLE);
            final TimelineActionValueFloat angleValue = new TimelineActionValueFloat();
            angleValue.setUnit(context.getString(R.string.UT050000));
            angleValue.setValue(limitedValue);
            values.add(angleValue);
        }

        // Adds a speed value when only the angle exists; its number is set just below.
        if(values.size() == 1) {
            final TimelineActionValueFloat angularSpeedValue = new TimelineActionValueFloat();
            angularSpeedValue.setUnit(context.getString(R.string.UT050001));
            values.add(angularSpeedValue);
        }

        // The speed is reset on every call, from the saved speed or the product default, passed
        // through ARLimitUtils with this product's min and max.
        final float value = getPreferences().getFloat(FLIGHTPLAN_ROTATE_ANGLE_SPEED_KEY, mDefaultAngularSpeed);
        final float limitedValue = ARLimitUtils.getLimitedValue(value, mMinAngularSpeed, mMaxAngularSpeed);
        TimelineActionValueFloat angularSpeed = (TimelineActionValueFloat)values.get(ANGULAR_SPEED_INDEX);
        angularSpeed.setValue(limitedValue);

    }

    private void setParameters() {
        Context context = ARApplication.getAppContext();
        ArrayList<ARTimelineActionParameter> parameterList = this.getParameterList();

        // The angle parameter is marked not positive, unlike the speed parameter, and is bounded
        // to the same range as the angle value.
        if(parameterList.isEmpty()) {
            ARTimelineActionNumericParameter parameter = new ARTimelineActionNumericParameter();
            parameter.setPositive(false);
            parameter.setMinValue(MIN_ANGLE);
            parameter.setMaxValue(MAX_ANGLE);
            parameter.setName(context.getString(R.string.FL005007));
            parameter.setUnit(context.getString((R.string.UT050000)));
            parameterList.add(parameter);
        }

        ARTimelineActionNumericParameter parameter;
        // The speed parameter is created only when it is missing. Otherwise the existing one is
        // fetched, so the bounds below are refreshed either way.
        if(parameterList.size() == 1) {
            parameter = new ARTimelineActionNumericParameter();
            parameter.setPositive(true);
            parameter.setName(context.getString(R.string.FL005012));
            parameter.setUnit(context.getString((R.string.UT050001)));
            parameterList.add(parameter);
        }else {
            parameter = (ARTimelineActionNumericParameter)parameterList.get(ANGULAR_SPEED_INDEX);
        }
        parameter.setMinValue(mMinAngularSpeed);
        parameter.setMaxValue(mMaxAngularSpeed);
    }

    @Override
    public String getValuesString() {

        // Example: angle 90 and speed 22.5 give 90, the angle unit, a space, 22.5 and the speed
        // unit, since getFloatValueString drops the decimal only for whole numbers.
        float rotateDegree = ((TimelineActionValue<Float>)getValues().get(ANGLE_INDEX)).getValue();
        float angularSpeed = ((TimelineActionValue<Float>)getValues().get(ANGULAR_SPEED_INDEX)).getValue();

        Context context = ARApplication.getAppContext();
        return getFloatValueString(rotateDegree) + context.getString(R.string.UT050000) + " " +
                getFloatValueString(angularSpeed) + context.getString(R.string.UT050001);
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // Reads the action values attached to the parameters, not getValues, and casts them to
        // Float.
        editor.putFloat(FLIGHTPLAN_ROTATE_ANGLE_KEY, (Float) parameterList.get(ANGLE_INDEX).getActionValue().getValue());
        editor.putFloat(FLIGHTPLAN_ROTATE_ANGLE_SPEED_KEY, (Float) parameterList.get(ANGULAR_SPEED_INDEX).getActionValue().getValue());
        // apply() commits the edit in memory at once and writes it to disk in the background.
        editor.apply();
    }

    @Override
    public int getMainColor() {
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_blue);
    }

    @Override
    public int getMainColorHighlighted() {
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_blue);
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_rotate;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_rotate_button;
    }

    @Override
    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {

        // Builds a fresh action so the copy gets values and parameters for the same product. The
        // angle and speed are then copied over the values it loaded from preferences.
        TimelineActionFPRotate action = new TimelineActionFPRotate();
        // Throws a NullPointerException if this action never ran initValues, because
        // initDefaultValues reads the stored characteristics.
        action.initValues(mProductCharacteristics);

        TimelineActionValueFloat rotate = (TimelineActionValueFloat)action.getValues().get(ANGLE_INDEX);
        rotate.setValue(((TimelineActionValueFloat) this.getValues().get(ANGLE_INDEX)).getValue());

        TimelineActionValueFloat angularSpeed = (TimelineActionValueFloat)action.getValues().get(ANGULAR_SPEED_INDEX);
        angularSpeed.setValue(((TimelineActionValueFloat)this.getValues().get(ANGULAR_SPEED_INDEX)).getValue());

        return action;

    }

    @Override
    public float getActionDuration() {
        final float rotateDegree = ((TimelineActionValue<Float>) getValues().get(ANGLE_INDEX)).getValue();
        final float angularSpeed = ((TimelineActionValue<Float>) getValues().get(ANGULAR_SPEED_INDEX)).getValue();
        // Gives the absolute ratio: 360 at 45 gives 8, and -90 at 30 gives 3. A speed of 0 gives
        // Infinity, or NaN when the angle is also 0.
        return Math.abs(rotateDegree / angularSpeed);
    }
}
