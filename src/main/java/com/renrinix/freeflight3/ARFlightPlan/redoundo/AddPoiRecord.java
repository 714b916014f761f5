/*
 * An undo-history record for adding a point of interest. undo asks the listener to remove the
 * point and redo asks it to add the same point again. merge always throws, so GroupRecord keeps
 * this record as a step of its own.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;

public class AddPoiRecord
      extends PoiRecord
{
    public AddPoiRecord(@NonNull FlightPlanPoi poi, @NonNull PoiRecordInterface listener)
    {
        super(poi, listener, PoiRecordType.POI_ADD);
    }

    @Override
    public void undo()
    {
        // Undoing an add takes the point away again.
        mListener.onPoiUpdate(mPoi, PoiRecordType.POI_REMOVE);
    }

    @Override
    public void redo()
    {
        // Uses the same object that undo removed, so the listener gets back the very point it had
        // before.
        mListener.onPoiUpdate(mPoi, PoiRecordType.POI_ADD);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // An add always brings a new point, so no earlier record can cancel it.
        throw new UnsupportedOperationException();
    }
}
