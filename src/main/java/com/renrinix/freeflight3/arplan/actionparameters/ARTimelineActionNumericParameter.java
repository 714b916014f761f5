/*
 * Shows one float action parameter as a table row holding a title label, a decimal text field and,
 * when a unit was set, a unit label. initView must run before refresh or getActionValue, because
 * both go through the inner ParameterView. setUnit and setPositive must be called before initView,
 * since ParameterView.init reads them once: the unit decides whether a unit label is built, and
 * the sign flag picks the decimal input mode. refresh pushes the outer value field into the text
 * field, and getActionValue reads it back bounded by minValue and maxValue.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.graphics.EditTextUtils;
import com.renrinix.freeflight3.utils.ARLimitUtils;

public class ARTimelineActionNumericParameter extends ARTimelineActionParameter {
    /**
     * Last value pushed into or read back from the view; setValue and setActionValue only store
     * it, so the field shows it after the next refresh.
     */
    private float value;
    /**
     * The infinite defaults leave the value unbounded until setMinValue or setMaxValue is called.
     */
    private float minValue = Float.NEGATIVE_INFINITY;
    private float maxValue = Float.POSITIVE_INFINITY;
    private ParameterView view;
    private String unit;
    /**
     * Chooses positive-only decimal input over signed decimal input, read once when the view is
     * built.
     */
    private boolean isPositive = true;

    private static final String TAG = ARTimelineActionNumericParameter.class.getSimpleName();

    @Override
    public TableRow getView() {
        return view;
    }

    @Override
    public void initView() {
        // Replaces the black-text theme from the base constructor before refresh hands the theme
        // to the labels and the field.
        setARTheme(ARPlanTheme.actionEditTextTheme());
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

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public TimelineActionValue<Float> getActionValue() {
        // Reads the field rather than the stored value, so typed edits win; the result is also
        // cached in value so getValue and a later refresh agree with it.
        value = view.getValue();
        return new TimelineActionValueFloat(value);
    }

    @Override
    public void setActionValue(TimelineActionValue<?> value) {
        // Throws ClassCastException for any value type other than TimelineActionValueFloat.
        this.value = ((TimelineActionValueFloat) value).getValue();

    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isPositive() {
        return isPositive;
    }

    public void setPositive(boolean isPositive) {
        this.isPositive = isPositive;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    /**
     * Table row owned by the enclosing parameter; it reads the outer name, theme, unit, bounds and
     * value directly.
     */
    public class ParameterView extends TableRow {
        /**
         * Last non-empty text of the field, used when the field is read while empty.
         */
        private String savedValue;

        private ARLabel titleLabel;
        private ARLabel unitLabel;
        private AREditText valueText;

        public ParameterView(Context context) {
            super(context);
        }

        /**
         * Parses the field text, or savedValue when the field is empty, then passes the result
         * through ARLimitUtils.getLimitedValue with minValue and maxValue; for example with an
         * empty field and savedValue "12.5" it parses 12.5. Unparsable text is logged and treated
         * as 0 before the bounds are applied.
         */
        public float getValue() {
            float value = 0;

            try {
                value = Float.parseFloat((valueText.getText().toString().length() == 0) ? savedValue : valueText.getText().toString());
            } catch (Exception e) {
                Log.e(TAG, "Bad value : return 0");
            }

            return ARLimitUtils.getLimitedValue(value, minValue, maxValue);
        }

        private void init() {
            final Context context = getContext();
            valueText = new AREditText(context);
            titleLabel = new ARLabel(context);

            if (ARTimelineActionNumericParameter.this.unit != null) {
                unitLabel = new ARLabel(context);
            }

            titleLabel.setLayoutParams(getDefaultTitleLayoutParams());

            valueText.setEllipsize(TextUtils.TruncateAt.END);
            valueText.setSelectAllOnFocus(true);
            valueText.setTextIsSelectable(false);

            // On focus loss, keeps non-empty text as savedValue so clearing the field and leaving
            // it does not lose the last entered number.
            valueText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    AREditText editText = (AREditText) v;
                    if (!hasFocus) {
                        if (editText.getText().toString().length() > 0) {
                            editText.setSelected(false);
                            savedValue = editText.getText().toString();
                        }
                    }
                }
            });

            titleLabel.setGravity(Gravity.CENTER_VERTICAL);

            if (isPositive()) {
                valueText.setForcePositiveDecimal(true);
            } else {
                valueText.setForceDecimal(true);
            }

            // Runs before the views are added so they enter the row already themed and filled.
            refresh();

            addView(titleLabel);
            addView(valueText);

            if (ARTimelineActionNumericParameter.this.unit != null) {
                addView(unitLabel);
            }
        }

        private void refresh() {
            ARTheme arTheme = getARTheme();
            titleLabel.setARTheme(arTheme);
            titleLabel.setTextAndRefresh(getName());

            valueText.setARTheme(arTheme);
            // Resets savedValue along with the shown text, so the empty-field fallback in getValue
            // matches what was just displayed; a value of 3 shows as "3.0".
            savedValue = String.valueOf(ARTimelineActionNumericParameter.this.getValue());
            valueText.setText(savedValue);

            if (unitLabel != null) {
                unitLabel.setARTheme(arTheme);
                unitLabel.setTextAndRefresh(ARTimelineActionNumericParameter.this.unit);
            }
        }
    }

    /**
     * Stores the unit with a leading space, so "m" is shown as " m" right after the number; a call
     * made after initView has no label to show it in.
     */
    public void setUnit(String unit) {
        this.unit = " " + unit;
    }

    /**
     * Edit field built without text-selection handles, long-click or suggestions.
     */
    private class NoMenuEditText extends AREditText {
        private final Context context;

        public NoMenuEditText(Context context) {
            super(context);

            this.context = context;

            init();
        }

        private void init() {
            // Installs a callback that adds no menu items and handles no clicks, and long-click is
            // switched off, so the text selection menu gets nothing from this field.
            setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());

            setLongClickable(false);
        }

        public NoMenuEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.context = context;

            init();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Assigns the flag rather than combining it, so any imeOptions set before are
            // replaced.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION;
            return super.onCreateInputConnection(outAttrs);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // Hides the selection markers on every selection change before the default handling
            // runs.
            EditTextUtils.hideTextSelectionMarkers(this);

            super.onSelectionChanged(selStart, selEnd);
        }

        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }

        private class ActionModeCallbackInterceptor implements ActionMode.Callback {
            private final String TAG = NoMenuEditText.class.getSimpleName();

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }
        }
    }
}
