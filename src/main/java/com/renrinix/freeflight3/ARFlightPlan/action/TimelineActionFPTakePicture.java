/*
 * Builds the timeline action that takes one picture per interval in a chosen format. It holds two
 * values, a float interval at index 0 and a format name string at index 1. The constructor fills
 * these values from shared preferences, with the stored interval capped at 300. It then adds a
 * numeric interval parameter and a format choice parameter in the same order, so index 0 and index
 * 1 mean the same thing in both lists. saveParametersInAction sets the interval's lower bound from
 * the selected format before it delegates to the base class. saveParametersInActionAsDefault
 * writes the edited values under the preference keys that later constructions read.
 */
package com.renrinix.freeflight3.ARFlightPlan.action;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARFlightPlan.timeline.PictureFormat;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionChoiceParameter;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionNumericParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.flightplan.R;

import java.util.ArrayList;

/**
 * Define the functionalities of the "TakePicture" action
 */
public class TimelineActionFPTakePicture extends FlightPlanTimelineAction {

    /**
     * DEFAULT_INTERVAL is used only when no interval is stored. MAX_INTERVAL caps the stored
     * default, the saved default and the parameter's upper bound.
     */
    private static final float DEFAULT_INTERVAL = 10f;
    private static final float MAX_INTERVAL = 300f;

    /**
     * setDefaultValues reads these keys and saveParametersInActionAsDefault writes them, so
     * renaming a key drops any default saved under the old name.
     */
    private static final String FLIGHTPLAN_TAKEPICTURE_INTERVAL_KEY = "FLIGHTPLAN_TAKEPICTURE_INTERVAL_KEY";
    private static final String FLIGHTPLAN_TAKEPICTURE_FORMAT_KEY = "FLIGHTPLAN_TAKEPICTURE_FORMAT_KEY";


    /**
     * Used when no format is stored; RAW is also the first entry of the choice list built in
     * setParameters.
     */
    private static final String DEFAULT_FORMAT  = PictureFormat.FORMAT_RAW.getFormatName();


    public TimelineActionFPTakePicture() {
        super();

        super.init();

        setName(ARApplication.getAppContext().getResources().getString(R.string.FL005000).toUpperCase());
        // Values are added as interval then format; getValuesString, getClone and isActionEqual
        // read them by those positions.
        setDefaultValues();
        setParameters();
    }

    private void setDefaultValues() {
        SharedPreferences preferences = getPreferences();

        float defaultValueInterval = preferences.getFloat(FLIGHTPLAN_TAKEPICTURE_INTERVAL_KEY, DEFAULT_INTERVAL);
        // This is only an upper clamp: a stored 500 becomes 300, while a stored 0 passes through
        // unchanged.
        defaultValueInterval = Math.min(MAX_INTERVAL, defaultValueInterval);

        // The stored string is not checked against the choice list built in setParameters.
        String defaultValueFormat = preferences.getString(FLIGHTPLAN_TAKEPICTURE_FORMAT_KEY, DEFAULT_FORMAT);


        TimelineActionValueFloat actionValueInterval = new TimelineActionValueFloat();
        actionValueInterval.setValue(defaultValueInterval);

        TimelineActionValueString actionValueFormat = new TimelineActionValueString();
        actionValueFormat.setValue(defaultValueFormat);


        getValues().add(actionValueInterval);
        getValues().add(actionValueFormat);
    }



    private void setParameters(){

        Resources res = ARApplication.getAppContext().getResources();

        ARTimelineActionNumericParameter intervalParam = new ARTimelineActionNumericParameter();
        // No minimum is set here; saveParametersInAction sets it from the selected format each
        // time it runs.
        intervalParam.setMaxValue(MAX_INTERVAL);
        intervalParam.setName(res.getString(R.string.FL005016));
        intervalParam.setUnit(res.getString(R.string.UT050004));


        // The order of the choices is the order the choice parameter receives them.
        ArrayList<String> formatList = new ArrayList<>(4);

        formatList.add(PictureFormat.FORMAT_RAW.getFormatName());
        formatList.add(PictureFormat.FORMAT_JPEG.getFormatName());
        formatList.add(PictureFormat.FORMAT_SNAPSHOT.getFormatName());
        formatList.add(PictureFormat.FORMAT_RAW_JPEG.getFormatName());

        ARTimelineActionChoiceParameter formatParam = new ARTimelineActionChoiceParameter();
        formatParam.setName(res.getString(R.string.FL005002));
        formatParam.setChoiceList(formatList);

        // Adding interval before format matches the get(0) and get(1) lookups in
        // saveParametersInAction and saveParametersInActionAsDefault.
        getParameterList().add(intervalParam);
        getParameterList().add(formatParam);

    }


    @Override
    public void saveParametersInAction() {
        // Reads the format currently held by the choice parameter, which may differ from the value
        // stored at index 1.
        String formatName = (String)parameterList.get(1).getActionValue().getValue();
        // The minimum interval is the reciprocal of the format's maximum frame rate: a format
        // whose getMaxFps returns 2 gives a minimum of 0.5.
        PictureFormat formatENUM = PictureFormat.getFormat(formatName);
        ((ARTimelineActionNumericParameter) parameterList.get(0)).setMinValue(1.0f / formatENUM.getMaxFps());

        // The base save runs after the minimum is updated, so it sees the bound for the newly
        // chosen format.
        super.saveParametersInAction();
    }

    @Override
    public String getValuesString () {
        float interval = (float) getValues().get(0).getValue();
        String format = (String) getValues().get(1).getValue();
        // Builds "1p/", then the formatted interval, the unit string, a space and the raw format
        // name.
        return "1p/" + getFloatValueString(interval) + ARApplication.getAppContext().getString(R.string.UT050000) + " " + format;
    }

    @Override
    public void saveParametersInActionAsDefault() {
        SharedPreferences preferences = getPreferences();

        SharedPreferences.Editor editor = preferences.edit();

        TimelineActionValue<?> intervalParam = parameterList.get(0).getActionValue();
        float interval = (float) intervalParam.getValue();

        // Applies the same cap as setDefaultValues; the format name is saved unchanged.
        if(interval > MAX_INTERVAL)
            interval = MAX_INTERVAL;

        TimelineActionValue<?> formatParam = parameterList.get(1).getActionValue();

        editor.putFloat(FLIGHTPLAN_TAKEPICTURE_INTERVAL_KEY, interval);
        editor.putString(FLIGHTPLAN_TAKEPICTURE_FORMAT_KEY, (String) formatParam.getValue());
        // apply() commits the edits to disk in the background and does not report failure.
        editor.apply();
    }


    @Override
    public int getMainColor() {
        // Both color methods return the same color, so highlighting does not change this action's
        // color.
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_yellow);
    }

    @Override
    public int getMainColorHighlighted() {
        return ARApplication.getAppContext().getResources().getColor(R.color.ar_yellow);
    }


    @Override
    public int getDefaultIconImage() {
        return R.drawable.flightplan_tl_icn_photo;
    }

    @Override
    public int getDefaultButtonImage() {
        return R.drawable.flightplan_tl_icn_photo_button;
    }

    @Override
    public ARTheme getDefaultButtonTheme(){
        return getDefaultTheme();
    }

    @Override
    public ARTimelineAction getClone() {
        // The new instance's constructor has already loaded defaults from preferences; both values
        // are overwritten below, so the copy matches this action rather than the stored defaults.
        TimelineActionFPTakePicture action = new TimelineActionFPTakePicture();

        TimelineActionValueFloat intervalValue = (TimelineActionValueFloat)action.getValues().get(0);
        intervalValue.setValue((Float) getValues().get(0).getValue());

        TimelineActionValueString formatString = (TimelineActionValueString)action.getValues().get(1);
        formatString.setValue((String) getValues().get(1).getValue());

        return action;
    }

    @Override
    public boolean isActionEqual(FlightPlanTimelineAction otherAction){
        boolean retVal;

        // A null argument fails the instanceof check, so it gives false in the same way as any
        // other action type.
        if(otherAction instanceof TimelineActionFPTakePicture){
            float interval1 = (float) getValues().get(0).getValue();
            float interval2 = (float) otherAction.getValues().get(0).getValue();

            String format1 = (String) getValues().get(1).getValue();
            String format2 = (String) otherAction.getValues().get(1).getValue();

            // The floats are compared exactly. The call format1.equals throws if this action's
            // format value is null.
            if(interval1 == interval2 && format1.equals(format2))
                retVal = true;
            else
                retVal = false;
        }
        else
            retVal = false;

        return retVal;
    }

}
