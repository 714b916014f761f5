/*
 * Interface for an undoable, redoable flight plan edit; a record is made after its change is done,
 * so redo repeats that change and undo reverts it.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One step of the flight plan's undo/redo history.
 */
public interface IRecordable
{
    /**
     * Puts back the state from before the change.
     */
    void undo();

    /**
     * Applies the change again after an undo.
     */
    void redo();

    /**
     * Merges this record, added just after the given earlier one, with it.
     * @return the record standing for both, or null when together they leave no change
     * @throws UnsupportedOperationException when the two records cannot be merged and both must be kept
     */
    @Nullable
    IRecordable merge(@NonNull IRecordable record) throws UnsupportedOperationException;
}
