package com.renrinix.arsdk.argraphics;

import android.view.View;

/**
 * Fills the row views of an {@link ARTableViewDataSource}.
 */
public interface ARTableViewDecorator {

    /**
     * Called each time a row view is shown.
     *
     * @param view the row view, inflated from layoutId
     * @param layoutId the layout of the row (section or element layout)
     * @param isSection true for a section header row
     * @param isFirst true for the first element of its section (or for a section header)
     * @param isLast true for the last element of its section (or for a section header)
     * @param isSelected true for the selected (checked) row of the list
     * @param data the data of the row
     */
    void decorateTableViewCell(View view, int layoutId, boolean isSection, boolean isFirst, boolean isLast,
                               boolean isSelected, ARTableViewData data);
}
