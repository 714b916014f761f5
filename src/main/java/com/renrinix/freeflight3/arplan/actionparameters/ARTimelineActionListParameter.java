/*
 * A timeline parameter shown as a title label and a drop-down list of string options. The options
 * come from valueList and the selection from value: refresh rebuilds the adapter and selects the
 * matching entry, and getActionValue reads the selected item's text back into value. initView must
 * run before refresh, getView or getActionValue.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;

import java.util.ArrayList;

public class ARTimelineActionListParameter extends ARTimelineActionParameter {

    private ParameterView view;
    /**
     * Holds the options reached through getChoiceList and setChoiceList; the setter stores the
     * given list itself.
     */
    private ArrayList<String> valueList;
    private String value;

    public ARTimelineActionListParameter() {
        super();

        valueList = new ArrayList<String>();
    }

    public class ParameterView extends TableRow {

        private ARLabel titleLabel;
        private ARDropDownList valueDropDownList;

        public ParameterView(Context context) {
            super(context);
        }

        /**
         * The selected item is turned into text with toString.
         */
        public String getValue() {
            return valueDropDownList.getSelectedItem().toString();
        }

        private void init() {
            valueDropDownList = new ARDropDownList(getContext());
            titleLabel = new ARLabel(getContext());

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());
            valueDropDownList.setLayoutParams(getDefaultValueLayoutParams());

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            refresh();

            addView(titleLabel);
            addView(valueDropDownList);
        }

        private void refresh() {
            titleLabel.setARTheme(getARTheme());
            titleLabel.setTextAndRefresh(getName());

            // The adapter is rebuilt from the current options on each refresh, before the
            // selection is chosen.
            valueDropDownList.setDefaultAdapter(getChoiceList());
            valueDropDownList.setARTheme(ARPlanTheme.actionDropDownListTheme());
            // indexOf gives -1 when value is null or absent; the first option is then selected
            // when there is one.
            int index = getChoiceList().indexOf(value);
            if (index < 0 && !getChoiceList().isEmpty()) {
                index = 0;
            }
            // For options Low, High with value High the index is 1. With value null it falls back
            // to 0. With no options it stays -1.
            valueDropDownList.setSelection(index);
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
        return valueList;
    }

    public void setChoiceList(ArrayList<String> valueListIn) {
        this.valueList = valueListIn;
    }

    /**
     * Stores the selected text back into value so a later refresh reselects it.
     */
    public TimelineActionValue<?> getActionValue() {
        value = view.getValue();

        return new TimelineActionValueString(value);
    }

    /**
     * Throws ClassCastException unless given a TimelineActionValueString.
     */
    public void setActionValue(TimelineActionValue<?> timelineActionValue) {
        value = ((TimelineActionValueString) timelineActionValue).getValue();
    }

}
