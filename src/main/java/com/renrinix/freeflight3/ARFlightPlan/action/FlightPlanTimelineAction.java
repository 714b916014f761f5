package com.renrinix.freeflight3.ARFlightPlan.action;

import android.graphics.Color;
import android.os.Parcel;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;

/**
 * An abstract class for creating a flight plan timeline action.
 */

public abstract class FlightPlanTimelineAction extends ARTimelineAction {

    /*
     * private field
     */

    private OnActionValueSavedListener actionValueSavedListener;

    /*
	 * constructor
	 */

    /**
     * Create a flight plan timeline action.
     */
    public FlightPlanTimelineAction() {
        super();
        init();
    }

    /**
     * Constructs a FlightPlanTimelineAction from a Parcel
     *
     * @param in Parcel containing the FlightPlanTimelineAction
     */
    public FlightPlanTimelineAction(Parcel in) {
        // init is not called here, so themes and images are not re-applied when restoring from a
        // Parcel.
        super(in);
    }

    /**
     * Constructs a FlightPlanTimelineAction as a copy of another FlightPlanTimelineAction
     *
     * @param copy the action to copy
     */
    public FlightPlanTimelineAction(FlightPlanTimelineAction copy) {
        super(copy);
        init();
    }

    /*
     * inheritance implementation
     */

    @Override
    protected void init() {
        super.init();

        setARTheme(getDefaultTheme());
        setIconTheme(getDefaultIconTheme());
        setIcon2Theme(getDefaultIcon2Theme());
        setButtonTheme(getDefaultButtonTheme());

        setIconImage(getDefaultIconImage());
        setIcon2Image(getDefaultIcon2Image());
        setButtonImage(getDefaultButtonImage());

    }



    /**
     * Does nothing by default; actions with product-dependent ranges override it.
     */
    public void initValues(@NonNull final ProductCharacteristics productCharacteristics) {

    }

    @Override
    protected void onValueSaved() {
        if (actionValueSavedListener != null) {
            actionValueSavedListener.saveActionValue(this);
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public int getMainColor() {
        return Color.LTGRAY;
    }
    public int getMainColorHighlighted() {
        return Color.WHITE;
    }

    public ARTheme getDefaultTheme() {

        ARTheme theme = new ARTheme();

        theme.getColorSetNormal().setForegroundColor(Color.WHITE);
        theme.getColorSetNormal().setBackgroundColor(getMainColor());
        theme.getColorSetNormal().setTextColor(Color.WHITE);

        theme.getColorSetHighlighted().setForegroundColor(Color.DKGRAY);
        theme.getColorSetHighlighted().setBackgroundColor(getMainColorHighlighted());
        theme.getColorSetHighlighted().setTextColor(Color.DKGRAY);

        theme.getColorSetDisabled().setForegroundColor(Color.LTGRAY);
        theme.getColorSetDisabled().setBackgroundColor(Color.DKGRAY);
        theme.getColorSetDisabled().setTextColor(Color.LTGRAY);

        return theme;
    }

    public int getDefaultIconImage() {
        return 0;
    }
    public int getDefaultIcon2Image() {
        return getDefaultIconImage();
    }

    public ARTheme getDefaultIconTheme() {

        ARTheme theme = new ARTheme();

        theme.getColorSetNormal().setForegroundColor(Color.WHITE);
        theme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetNormal().setTextColor(Color.WHITE);

        theme.getColorSetHighlighted().setForegroundColor(Color.DKGRAY);
        theme.getColorSetHighlighted().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetHighlighted().setTextColor(Color.DKGRAY);

        theme.getColorSetDisabled().setForegroundColor(Color.LTGRAY);
        theme.getColorSetDisabled().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetDisabled().setTextColor(Color.LTGRAY);

        return theme;
    }
    public ARTheme getDefaultIcon2Theme() {
        return getDefaultIconTheme();
    }

    public int getDefaultButtonImage() {
        return 0;
    }

    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }


    /*
     * public methods
     */


    /**
     * Returns a formatted string representing a float value
     *
     * Example : 12 is shown as 12, 12.23456 is shown with one decimal
     *
     * @param floatValue Float value to be converted
     * @return Formatted string
     */
    public String getFloatValueString(float floatValue) {

        String floatString;

        // Whole values print without decimals: 12.0 gives "12" and 12.23456 gives "12.2"; the
        // output uses the default locale.
        if (floatValue == Math.round(floatValue)) {
            floatString = String.format("%d", Math.round(floatValue));
        }
        else {
            floatString = String.format("%.1f", floatValue);
        }


        return floatString;
    }

    public void setActionValueSavedListener(OnActionValueSavedListener actionValueSavedListener) {
        this.actionValueSavedListener = actionValueSavedListener;
    }

    @Override
    public ARTimelineAction getClone() {

        try {
            return (ARTimelineAction) TimelineActionType.getActionType(this).getActionClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * @return get the number of second needed to perform the flight plan action
     */
    public float getActionDuration() {
        return 0.0F;
    }

    /**
     * Test if two FlightPlan actions semantically correspond
     * @param otherFPAction the other FlightPlan action to use for the comparison
     * @return true if the two FlightPlan actions semantically correspond
     */
    public boolean isActionEqual(final FlightPlanTimelineAction otherFPAction) {
        return false;
    }
}
