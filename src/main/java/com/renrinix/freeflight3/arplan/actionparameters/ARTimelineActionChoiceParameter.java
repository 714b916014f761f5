/*
 * A single-choice timeline parameter shown as a title label next to a segmented control. The
 * choices come from choiceList and the selection from value: refresh rebuilds the segments and
 * checks the one matching value, and getActionValue reads the checked segment back into value.
 * initView must be called before refresh, getView or getActionValue.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arutils.R;

import java.util.ArrayList;

public class ARTimelineActionChoiceParameter extends ARTimelineActionParameter {

    private ParameterView view;
    /**
     * Starts empty; setChoiceList replaces it with the given list itself, so later changes to that
     * list show on the next refresh.
     */
    private ArrayList<String> choiceList;
    /**
     * Null until setActionValue or getActionValue sets it.
     */
    private String value;

    public ARTimelineActionChoiceParameter() {
        super();

        choiceList = new ArrayList<String>();
    }

    public class ParameterView extends TableRow {

        private ARLabel titleLabel;
        private ARSegmentedControl valueSegmentedControl;

        public ParameterView(Context context) {
            super(context);
        }

        public String getValue() {
            return valueSegmentedControl.getCheckedSegment();
        }

        private void init() {
            valueSegmentedControl = new ARSegmentedControl(getContext());
            titleLabel = new ARLabel(getContext());

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());

            LayoutParams defaultValueLayoutParams = getDefaultValueLayoutParams();
            // Weight 1 lets the segmented control take the width the title leaves free in the row.
            defaultValueLayoutParams.weight = 1;

            valueSegmentedControl.setLayoutParams(defaultValueLayoutParams);
            // The same dimension pads the left and bottom edges only.
            valueSegmentedControl.setPadding(getResources().getDimensionPixelOffset(R.dimen.artimeline_action_choice_padding), 0, 0,
                    getResources().getDimensionPixelOffset(R.dimen.artimeline_action_choice_padding));

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            refresh();

            addView(titleLabel);
            addView(valueSegmentedControl);
        }

        private void refresh() {
            titleLabel.setARTheme(getARTheme());
            titleLabel.setTextAndRefresh(getName());

            // The segments are set before one is checked, so the index passed to checkSegment
            // refers to the current choices.
            valueSegmentedControl.setSegments(getChoiceList());
            valueSegmentedControl.setARTheme(ARPlanTheme.actionSegmentedBarTheme());
            // The guard skips only an empty list. For choices A, B, C and value B, indexOf gives 1
            // and the second segment is checked; a null value or one not in the list gives -1,
            // which is passed as is.
            if (getChoiceList().size() > 0) {
                valueSegmentedControl.checkSegment(getChoiceList().indexOf(value));
            }
        }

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

    public TableRow getView() {
        return view;
    }

    public ArrayList<String> getChoiceList() {
        return choiceList;
    }

    public void setChoiceList(ArrayList<String> choiceListIn) {
        this.choiceList = choiceListIn;
    }

    /**
     * Saves the checked segment into value so the next refresh keeps the user's choice.
     */
    public TimelineActionValue<String> getActionValue() {
        value = view.getValue();

        return new TimelineActionValueString(value);
    }

    public void setActionValue(TimelineActionValue<?> timelineActionValue) {
        value = ((TimelineActionValueString) timelineActionValue).getValue();
    }

}
