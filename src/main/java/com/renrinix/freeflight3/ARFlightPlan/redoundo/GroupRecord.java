/*
 * Keeps an undo history as a list and a position. addRecord drops the undone tail, then lets the
 * new record merge with the last one. undoOneStep and redoOneStep move the position one record at
 * a time, calling that record's undo or redo. A nested group's merge always throws, so addRecord
 * keeps it as one step.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A history of records with a position: the records before it are done (they can be undone one
 * step at a time), the ones after it were undone (they can be redone). As a record itself, the
 * group undoes or redoes all its steps at once.
 */
public class GroupRecord
      implements IRecordable
{
    @NonNull
    private final List<IRecordable> mRecords = new ArrayList<>();

    /** Number of done records, at the head of the list. */
    private int mPosition;

    /**
     * Adds a done record. The undone records are dropped, then the new record is merged with the
     * last done one when they merge (both go when they cancel each other out).
     */
    public void addRecord(@NonNull IRecordable record)
    {
        // Clearing the view removes the undone records from the list itself: with 5 records and
        // position 3, the records at indexes 3 and 4 go, and they can no longer be redone.
        mRecords.subList(mPosition, mRecords.size()).clear();
        if (record instanceof GroupRecord)
        {
            // Only its done steps belong to it from now on; a group with none adds no step.
            GroupRecord group = (GroupRecord) record;
            // The same cut is made in the added group, so it keeps no records that it had undone.
            group.mRecords.subList(group.mPosition, group.mRecords.size()).clear();
            if (group.mRecords.isEmpty())
            {
                return;
            }
        }

        if (!mRecords.isEmpty())
        {
            IRecordable last = mRecords.get(mRecords.size() - 1);
            try
            {
                // The new record is asked to merge with the last one. A result replaces the last
                // record, null removes both, and UnsupportedOperationException keeps both by
                // falling through to the append below.
                IRecordable merged = record.merge(last);
                mRecords.remove(mRecords.size() - 1);
                if (merged != null)
                {
                    mRecords.add(merged);
                }
                // After a merge, every record left is a done one.
                mPosition = mRecords.size();
                return;
            }
            catch (UnsupportedOperationException e)
            {
                // Both records are kept.
            }
        }
        mRecords.add(record);
        mPosition = mRecords.size();
    }

    public boolean canUndo()
    {
        return mPosition > 0;
    }

    public boolean canRedo()
    {
        return mPosition < mRecords.size();
    }

    /**
     * @return whether a step is still left to undo
     */
    public boolean undoOneStep()
    {
        if (canUndo())
        {
            // The position is lowered first because the record at index mPosition - 1 is the last
            // done one; position 3 undoes the record at index 2.
            mPosition--;
            mRecords.get(mPosition).undo();
        }
        return canUndo();
    }

    /**
     * @return whether a step is still left to redo
     */
    public boolean redoOneStep()
    {
        if (canRedo())
        {
            // The record at index mPosition is the first undone one, so it is redone before the
            // position moves past it.
            mRecords.get(mPosition).redo();
            mPosition++;
        }
        return canRedo();
    }

    public void clear()
    {
        mRecords.clear();
        mPosition = 0;
    }

    @Override
    public void undo()
    {
        while (canUndo())
        {
            // Each step lowers mPosition, so the loop ends at 0 after undoing the records from
            // last to first.
            undoOneStep();
        }
    }

    @Override
    public void redo()
    {
        while (canRedo())
        {
            // Each step raises mPosition, so the loop ends at the list's size after redoing the
            // records from first to last.
            redoOneStep();
        }
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // A group is kept as one step of its own.
        throw new UnsupportedOperationException();
    }
}
