/*
 * Shows a float action parameter as a table row with a title label and a slider whose range runs
 * up to maxValue. initView must run before refresh or getActionValue. refresh copies the stored
 * value and maximum into the slider, and getActionValue reads the slider's progress back, so a
 * value given to setActionValue appears only after refresh.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;

public class ARTimelineActionRangedNumberParameter extends ARTimelineActionParameter {

    private float value;
    private float maxValue;
    private ParameterView view;

    @Override
    public TableRow getView() {
        return view;
    }

    @Override
    public void initView() {
        view = new ParameterView(ARApplication.getAppContext());
        view.init();
    }

    @Override
    public void refresh() {
        view.refresh();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final float maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public TimelineActionValue<Float> getActionValue() {
        // The slider gives whole numbers, so the returned float never has a fractional part.
        value = view.getValue();

        return new TimelineActionValueFloat(value);
    }

    @Override
    public void setActionValue(TimelineActionValue<?> value) {
        // Throws ClassCastException for any value type other than TimelineActionValueFloat.
        this.value = ((TimelineActionValueFloat) value).getValue();
    }

    public class ParameterView extends TableRow {
        private ARLabel titleLabel;
        private ARSlider valueSlider;

        public ParameterView(final Context context) {
            super(context);
        }

        public int getValue() {
            return valueSlider.getProgress();
        }

        private void init() {
            valueSlider = new ARSlider(getContext());

            titleLabel = new ARLabel(getContext());

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());

            valueSlider.setLayoutParams(getDefaultValueLayoutParams());

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            refresh();

            addView(titleLabel);
            addView(valueSlider);
        }

        private void refresh() {
            titleLabel.setARTheme(getARTheme());
            titleLabel.setTextAndRefresh(getName());

            // The slider takes its own plan theme, while the title uses the parameter's theme.
            valueSlider.setARTheme(ARPlanTheme.actionSliderTheme());
            // Both casts truncate toward zero, so a maximum of 10.7 becomes 10 and a value of 3.9
            // becomes 3.
            valueSlider.setMaxProgressValue((int) maxValue);
            valueSlider.setProgress((int) value);
        }
    }
}
