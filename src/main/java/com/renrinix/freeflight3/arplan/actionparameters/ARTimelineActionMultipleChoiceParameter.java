/*
 * A multiple-choice timeline parameter shown as a title label next to an ARMultipleChoice control.
 * The options come from choiceList and the checked entries from the values array: refresh loads
 * the options and checks the saved ones, and getActionValue reads the checked elements back into
 * values. initView must run before refresh, getView or getActionValue.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARMultipleChoice;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueStringArray;

import java.util.ArrayList;

public class ARTimelineActionMultipleChoiceParameter extends ARTimelineActionParameter {

    @SuppressWarnings("unused")
    private static final String TAG = ARTimelineActionMultipleChoiceParameter.class.getSimpleName();

    private ParameterView view;
    /**
     * Starts empty; setChoiceList stores the given list itself.
     */
    private ArrayList<String> choiceList;
    /**
     * Null until setActionValue or getActionValue sets it, and refresh then checks nothing.
     */
    private String[] values;

    public ARTimelineActionMultipleChoiceParameter() {
        super();

        choiceList = new ArrayList<String>();
    }

    public class ParameterView extends TableRow {

        private ARLabel titleLabel;
        private ARMultipleChoice valueMultipleChoice;

        public ParameterView(Context context) {
            super(context);
        }

        public String[] getValues() {
            return valueMultipleChoice.getCheckedElements();
        }

        private void init() {
            valueMultipleChoice = new ARMultipleChoice(getContext());
            titleLabel = new ARLabel(getContext());

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());
            valueMultipleChoice.setLayoutParams(getDefaultValueLayoutParams());

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            refresh();

            addView(titleLabel);
            addView(valueMultipleChoice);
        }

        private void refresh() {
            titleLabel.setARTheme(getARTheme());
            titleLabel.setTextAndRefresh(getName());

            // The theme is applied before the options are added, and any checked state is set
            // after them.
            valueMultipleChoice.setARTheme(ARPlanTheme.actionMultiChoiceTheme());
            valueMultipleChoice.addElements(getChoiceList());
            // Elements are checked only when there are options and a saved array, so a new
            // parameter shows every option unchecked.
            if (getChoiceList().size() > 0 && (values != null)) {
                valueMultipleChoice.checkElements(values);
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
     * Saves the checked elements into values so a later refresh restores them.
     */
    public TimelineActionValue<String> getActionValue() {
        values = view.getValues();

        return new TimelineActionValueStringArray(values);
    }

    public void setActionValue(TimelineActionValue<?> timelineActionValue) {
        // Throws ClassCastException unless given a TimelineActionValueStringArray.
        values = ((TimelineActionValueStringArray) timelineActionValue).getValues();
    }

}
