/*
 * Builds the gimbal tilt action, which holds an angle at index 0 and an angular speed at index 1.
 * Its defaults and bounds come from a ProductCharacteristics object. The constructor only sets the
 * name; initValues then loads the product's limits, creates or updates the two values from
 * preferences, and creates or updates the two numeric parameters with those limits. The methods
 * that index the value or parameter lists rely on those lists having been filled, as initValues
 * does. A second call to initValues reuses the existing entries and only changes their numbers and
 * bounds.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
 * Define the functionalities of the "Tilt" action
 */
public class TimelineActionFPTilt extends FlightPlanTimelineAction  {

    /**
     * These preference keys are not specific to a product, so one stored default is shared across
     * products with different tilt ranges.
     */
    private static final String FLIGHTPLAN_TILT_ANGLE_KEY = "FLIGHTPLAN_TILT_ANGLE_KEY";
    private static final String FLIGHTPLAN_TILT_ANGLE_SPEED_KEY = "FLIGHTPLAN_TILT_ANGLE_SPEED_KEY";

    /**
     * These positions apply to both the value list and the parameter list.
     */
    private static final int ANGLE_INDEX = 0;
    private static final int ANGULAR_SPEED_INDEX = 1;

    /**
     * These fields are copied from the product in initDefaultValues and stay at 0 until initValues
     * runs. The angle bounds are also readable through getMinAngle and getMaxAngle.
     */
    private float mDefaultAngle;
    public float mMinAngle;
    public float mMaxAngle;

    private float mDefaultAngularSpeed;
    private float mMinAngularSpeed;
    private float mMaxAngularSpeed;

    /**
     * Kept so getClone can initialise the copy with the same product.
     */
    private ProductCharacteristics mProductCharacteristics;

    @Override
    public void initValues(@NonNull ProductCharacteristics pProductCharacteristics) {
        mProductCharacteristics = pProductCharacteristics;

        // This must run first, because setDefaultValues and setParameters both read the bounds it
        // sets.
        initDefaultValues();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005010).toUpperCase());

        setDefaultValues();
        setParameters();
    }

    public TimelineActionFPTilt() {
        super();

        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005010).toUpperCase());
    }

    /**
     * Writes both values directly, with no check against the product bounds.
     */
    public void setParameter(float pAngle, float pAngularSpeed) {
        TimelineActionValueFloat actionValueAngle = (TimelineActionValueFloat) getValues().get(ANGLE_INDEX);
        actionValueAngle.setValue(pAngle);
        TimelineActionValueFloat actionValueAngularSpeed = (TimelineActionValueFloat) getValues().get(ANGULAR_SPEED_INDEX);
        actionValueAngularSpeed.setValue(pAngularSpeed);
    }

    private void initDefaultValues() {
        mDefaultAngularSpeed = mProductCharacteristics.getDefaultTiltSpeed();
        mMinAngularSpeed = mProductCharacteristics.getMinTiltSpeed();
        mMaxAngularSpeed = mProductCharacteristics.getMaxTiltSpeed();

        mDefaultAngle = mProductCharacteristics.getDefaultTiltAngle();
        mMinAngle = mProductCharacteristics.getMinTiltAngle();
        mMaxAngle = mProductCharacteristics.getMaxTiltAngle();
    }

    private void setDefaultValues() {
        SharedPreferences preferences = getPreferences();
        Context context = ARApplication.getAppContext();
        ArrayList<TimelineActionValue<?>> values = getValues();

        // Because the key is shared across products, the stored angle is limited to the current
        // product's angle range before use.
        float defaultAngle = preferences.getFloat(FLIGHTPLAN_TILT_ANGLE_KEY, mDefaultAngle);
        defaultAngle = ARLimitUtils.getLimitedValue(defaultAngle, mMinAngle, mMaxAngle);
        TimelineActionValueFloat angleValue;
        // On the first call the list is empty, so a new value with its unit is appended. On later
        // calls the existing value at index 0 is reused and only its number changes.
        if (values.isEmpty()) {
            angleValue = new TimelineActionValueFloat();
            angleValue.setUnit(context.getString(R.string.UT050000));
            values.add(angleValue);
        } else {
            angleValue = (TimelineActionValueFloat) values.get(0);
        }
        angleValue.setValue(defaultAngle);

        float defaultAngleSpeed = preferences.getFloat(FLIGHTPLAN_TILT_ANGLE_SPEED_KEY, mDefaultAngularSpeed);
        defaultAngleSpeed = ARLimitUtils.getLimitedValue(defaultAngleSpeed, mMinAngularSpeed, mMaxAngularSpeed);
        TimelineActionValueFloat angularSpeedValue;
        // A size of 0 or 1 means the speed slot at index 1 does not exist yet. The add appends at
        // index 1 only because the angle branch above has already filled index 0.
        if (values.size() <= 1) {
            angularSpeedValue = new TimelineActionValueFloat();
            angularSpeedValue.setUnit(context.getString(R.string.UT050001));
            values.add(angularSpeedValue);
        } else {
            angularSpeedValue = (TimelineActionValueFloat) values.get(1);
        }
        angularSpeedValue.setValue(defaultAngleSpeed);
    }

    /**
     * Follows the same create-or-reuse pattern as setDefaultValues. The bounds are set on every
     * call, so calling initValues with another product re-bounds the existing parameters.
     */
    private void setParameters() {
        Context context = ARApplication.getAppContext();
        ArrayList<ARTimelineActionParameter> parameters = getParameterList();
        ARTimelineActionNumericParameter angleParam;
        if (parameters.isEmpty()) {
            angleParam = new ARTimelineActionNumericParameter();
            angleParam.setPositive(false);
            angleParam.setName(context.getString(R.string.FL005007));
            angleParam.setUnit(context.getString(R.string.UT050000));
            parameters.add(angleParam);
        } else {
            angleParam = (ARTimelineActionNumericParameter) parameters.get(0);
        }
        angleParam.setMinValue(mMinAngle);
        angleParam.setMaxValue(mMaxAngle);

        ARTimelineActionNumericParameter angularSpeedParam;
        if (parameters.size() <= 1) {
            angularSpeedParam = new ARTimelineActionNumericParameter();
            angularSpeedParam.setPositive(true);
            angularSpeedParam.setName(context.getString(R.string.FL005012));
            angularSpeedParam.setUnit(context.getString(R.string.UT050001));
            parameters.add(angularSpeedParam);
        } else {
            angularSpeedParam = (ARTimelineActionNumericParameter) parameters.get(1);
        }
        angularSpeedParam.setMinValue(mMinAngularSpeed);
        angularSpeedParam.setMaxValue(mMaxAngularSpeed);
    }

    @Override
    public String getValuesString() {
        Context context = ARApplication.getAppContext();
        float rotateDegree = (float) getValues().get(ANGLE_INDEX).getValue();
        float angularSpeed = (float) getValues().get(ANGULAR_SPEED_INDEX).getValue();

        StringBuilder sb = new StringBuilder();
        // Produces the formatted angle with its unit, a space, then the formatted speed with its
        // unit.
        sb.append(getFloatValueString(rotateDegree) + context.getString(R.string.UT050000));
        sb.append(" " + getFloatValueString(angularSpeed) + context.getString(R.string.UT050001));

        return sb.toString();
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = getPreferences();

        SharedPreferences.Editor editor = preferences.edit();
        // The edited values are saved without limiting; setDefaultValues limits them to the
        // current product's range when it next reads them.
        editor.putFloat(FLIGHTPLAN_TILT_ANGLE_KEY, (Float) parameterList.get(ANGLE_INDEX).getActionValue().getValue());
        editor.putFloat(FLIGHTPLAN_TILT_ANGLE_SPEED_KEY, (Float) parameterList.get(ANGULAR_SPEED_INDEX).getActionValue().getValue());
        editor.apply();
    }


    @Override
    public int getMainColor() {
        // The tilt color is fixed, and the highlighted variant is a lighter shade of the same
        // green.
        return Color.rgb(120, 168, 43);
    }

    @Override
    public int getMainColorHighlighted() {
        return Color.rgb(151, 210, 54);
    }

    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_tilt;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_tilt_button;
    }

    @Override
    public ARTheme getDefaultButtonTheme(){
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        TimelineActionFPTilt action = new TimelineActionFPTilt();
        // This call fills the copy's lists and bounds before its values are overwritten. It relies
        // on this action having been given a product, since mProductCharacteristics is passed on.
        action.initValues(mProductCharacteristics);

        TimelineActionValueFloat angleValue = (TimelineActionValueFloat) action.getValues().get(ANGLE_INDEX);
        angleValue.setValue((Float) getValues().get(ANGLE_INDEX).getValue());

        TimelineActionValueFloat angularSpeedValue = (TimelineActionValueFloat) action.getValues().get(ANGULAR_SPEED_INDEX);
        angularSpeedValue.setValue((Float) getValues().get(ANGULAR_SPEED_INDEX).getValue());

        return action;
    }

    @Override
    public boolean isActionEqual(FlightPlanTimelineAction otherAction){
        boolean retVal;

        // Both null and any other action type give false.
        if(otherAction == null || !(otherAction instanceof TimelineActionFPTilt)) {
            retVal = false;
        } else {
            float angleValue1 = (Float) getValues().get(ANGLE_INDEX).getValue();
            float angleValue2 = (Float) otherAction.getValues().get(ANGLE_INDEX).getValue();

            float angularSpeedValue1 = (Float) getValues().get(ANGULAR_SPEED_INDEX).getValue();
            float angularSpeedValue2 = (Float) otherAction.getValues().get(ANGULAR_SPEED_INDEX).getValue();

            // Compares the unboxed floats exactly, so values that differ only by rounding count as
            // different.
            if (angleValue1 == angleValue2 && angularSpeedValue1 == angularSpeedValue2) {
                retVal = true;
            } else {
                retVal = false;
            }
        }
        return retVal;
    }

    public float getMinAngle() {
        return mMinAngle;
    }

    public float getMaxAngle() {
        return mMaxAngle;
    }
}
