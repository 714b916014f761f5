/*
 * A boolean timeline parameter shown as a table row with a title label and an on/off switch. The
 * value lives in booleanValue: refresh copies it into the switch, and getActionValue reads the
 * switch back and wraps it in a TimelineActionValueBoolean. initView must run before refresh,
 * getView or getActionValue, because it is what creates the row.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSwitch;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueBoolean;
import com.renrinix.freeflight3.arutils.R;

public class ARTimelineActionBooleanParameter extends ARTimelineActionParameter {

    /**
     * Null until initView runs.
     */
    private ParameterView view;
    private boolean booleanValue;

    @SuppressWarnings("deprecation")
    public class ParameterView extends TableRow {

        private ARLabel titleLabel;
        private ARSwitch valueSwitch;

        public ParameterView(Context context) {
            super(context);
        }

        /**
         * Builds the row's two children, themes and fills them through refresh, and only then adds
         * them, title first and switch second.
         */
        private void init() {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Inflated with this as parent but not attached, so the layout's root must be an
            // ARSwitch for the cast to hold; the switch is added by hand later.
            valueSwitch = (ARSwitch) inflater.inflate(R.layout.plan_action_boolean_parameter, this, false);

            titleLabel = new ARLabel(getContext());

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());
            valueSwitch.setLayoutParams(getDefaultValueLayoutParams());

            // Both switch captions come from string resources and are upper-cased.
            valueSwitch.setTextOff(ARApplication.getAppContext().getResources().getString(R.string.UT006004).toUpperCase());
            valueSwitch.setTextOn(ARApplication.getAppContext().getResources().getString(R.string.UT006003).toUpperCase());

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            // Called before the views are added, so the label and switch already carry their
            // theme, text and checked state when they join the row.
            refresh();

            addView(titleLabel);
            addView(valueSwitch);

        }

        private void refresh() {

            titleLabel.setARTheme(getARTheme());
            titleLabel.setTextAndRefresh(getName());

            valueSwitch.setARTheme(ARPlanTheme.actionSwitchTheme());
            valueSwitch.setChecked(getBooleanValue());

        }

        public boolean getValue() {
            return valueSwitch.isChecked();
        }

    }

    @Override
    public void initView() {
        // Set before the view is built because the row's refresh gives the title label the theme
        // from getARTheme.
        setARTheme(ARPlanTheme.actionSwitchTheme());

        view = new ParameterView(ARApplication.getAppContext());
        view.init();
    }

    @Override
    public void refresh() {
        view.refresh();
    }

    public TableRow getView() {
        return view;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(boolean valueIn) {
        this.booleanValue = valueIn;
    }

    /**
     * Stores the switch state back into booleanValue, so a later refresh shows what the user chose
     * rather than the old value.
     */
    public TimelineActionValue<Boolean> getActionValue() {
        booleanValue = view.getValue();

        return new TimelineActionValueBoolean(booleanValue);
    }

    /**
     * The cast throws ClassCastException if given any value type other than
     * TimelineActionValueBoolean.
     */
    public void setActionValue(TimelineActionValue<?> timelineActionValue) {
        booleanValue = ((TimelineActionValueBoolean) timelineActionValue).getValue();
    }

}
