/*
 * Undo record for removing a POI: undo asks the listener to add the POI back, and redo removes it
 * again.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;

public class RemovePoiRecord
      extends PoiRecord
{
    public RemovePoiRecord(@NonNull FlightPlanPoi poi, @NonNull PoiRecordInterface listener)
    {
        super(poi, listener, PoiRecordType.POI_REMOVE);
    }

    @Override
    public void undo()
    {
        mListener.onPoiUpdate(mPoi, PoiRecordType.POI_ADD);
    }

    @Override
    public void redo()
    {
        mListener.onPoiUpdate(mPoi, PoiRecordType.POI_REMOVE);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // A later add of the same POI instance, compared by reference, cancels this removal, so
        // null is returned; any other record throws UnsupportedOperationException.
        if (record instanceof AddPoiRecord && mPoi == ((AddPoiRecord) record).mPoi)
        {
            return null;
        }

        throw new UnsupportedOperationException();
    }
}
