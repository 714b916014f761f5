/*
 * Row data read by ARTableViewDataSource: shouldBeDisplayed decides whether a section gets a
 * header row, and getName fills rows that use layout 0.
 */
package com.renrinix.arsdk.argraphics;

/**
 * One row of an {@link ARTableViewDataSource}: a section header or an element of a section.
 */
public interface ARTableViewData {

    /**
     * @return true when the row stands for a device
     */
    boolean isDevice();

    /**
     * @return false for a section whose header row is not shown (its elements still are)
     */
    boolean shouldBeDisplayed();

    String getName();

    boolean isEnabled();

    boolean isSelected();
}
