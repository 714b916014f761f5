/*
 * Couples a group of sort buttons so that at most one carries an order. addButton registers the
 * controller as each button's click listener. onClick picks the clicked button's next order, and
 * setSortCriteria writes it to that button, resets the others and reports to the listener. clear
 * undoes the registration and drops the listener.
 */
package com.renrinix.arsdk.argraphics;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one sort criterion among a group of {@link ARSortDirectionButton}s: a click on a button
 * makes it the sorting one, in increasing order, or switches its order when it already sorts; the
 * other buttons are set to no order. The listener is told of each change.
 */
public class ARSortDirectionButtonController implements View.OnClickListener {

    /**
     * Told of the sorting button and its order (ARSortDirectionButton.SORT_*).
     */
    public interface OnSortCriteriaChangedListener {
        void onSortCriteriaChanged(ARSortDirectionButton button, int mode);
    }

    private final List<ARSortDirectionButton> buttons = new ArrayList<>();
    private OnSortCriteriaChangedListener listener;

    public void addButton(ARSortDirectionButton button) {
        // A button added twice is kept once; setting the click listener replaces any listener the
        // button already had.
        if (!buttons.contains(button)) {
            buttons.add(button);
            button.setOnClickListener(this);
        }
    }

    public void setOnSortCriteriaChangedListener(OnSortCriteriaChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Makes the button sort in the given order, the others not, and tells the listener.
     */
    public void setSortCriteria(ARSortDirectionButton button, int mode) {
        // A button outside the group leaves every group button at SORT_NONE, yet the listener is
        // still told about it; the listener is also called when the order did not change.
        for (ARSortDirectionButton other : buttons) {
            other.setSortMode(other == button ? mode : ARSortDirectionButton.SORT_NONE);
        }
        if (listener != null) {
            listener.onSortCriteriaChanged(button, mode);
        }
    }

    /**
     * Forgets the buttons (their clicks no longer sort) and the listener.
     */
    public void clear() {
        for (ARSortDirectionButton button : buttons) {
            button.setOnClickListener(null);
        }
        buttons.clear();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Views that are not in the group, including buttons dropped by clear, are ignored.
        if (view instanceof ARSortDirectionButton && buttons.contains(view)) {
            ARSortDirectionButton button = (ARSortDirectionButton) view;
            // Click cycle of one button: SORT_NONE goes to SORT_INCREASING, SORT_INCREASING to
            // SORT_DECREASING, SORT_DECREASING back to SORT_INCREASING, so clicks never return a
            // button to SORT_NONE.
            int mode = (button.getSortMode() == ARSortDirectionButton.SORT_INCREASING)
                    ? ARSortDirectionButton.SORT_DECREASING : ARSortDirectionButton.SORT_INCREASING;
            setSortCriteria(button, mode);
        }
    }
}
